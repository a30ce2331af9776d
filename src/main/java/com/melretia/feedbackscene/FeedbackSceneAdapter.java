/*
 * Binds a list of scene items to cards, each showing a type label, a numbered title, either a
 * status or a no-network notice, and a horizontal strip of scene images. Taps on a card and on an
 * image go out through the FeedbackSceneAdapterListener given at construction, and each card's
 * position is kept in its view tag. notifyImageUploaded lets other code update one scene's status
 * by uid and redraw just that row. The adapter keeps the caller's list reference rather than a
 * copy, so changes made to that list show only after a notify call.
 */
package com.melretia.feedbackscene;

import android.support.annotation.NonNull;
import android.support.bugfender.MyBugfender;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretia.activity.R;
import com.melretia.database.model.SceneImageDataModel;
import com.melretia.feedbackscene.model.SceneItem;
import com.lelibrary.androidlelibrary.Utils;

import java.util.List;

public class FeedbackSceneAdapter extends RecyclerView.Adapter<FeedbackSceneAdapter.ViewHolder> implements View.OnClickListener {

    private List<SceneItem> mSceneList;

    private FeedbackSceneAdapterListener mFeedbackSceneAdapterListener;

    public FeedbackSceneAdapter(List<SceneItem> sceneList, FeedbackSceneAdapterListener feedbackSceneAdapterListener) {
        mSceneList = sceneList;
        mFeedbackSceneAdapterListener = feedbackSceneAdapterListener;
    }

    @NonNull
    @Override
    public FeedbackSceneAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_scene_layout, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // The type text is wrapped in parentheses; for example, a sceneTitle of Cooler shows as
        // (Cooler).
        holder.mSceneTypeTextview.setText("(" + mSceneList.get(position).sceneTitle + ")");

        // The number is one-based, so position 0 shows the scene string followed by 1.
        holder.mSceneTitleTextview.setText(holder.mSceneTitleTextview.getContext().getResources().getString(R.string.scene) + " " + (position + 1));

        // Network state is checked only when a row is bound, so its notice changes only when the
        // row is bound again.
        if (Utils.isNetworkAvailable(holder.mNoNetworkTextview.getContext())) {
            holder.mNoNetworkTextview.setVisibility(View.GONE);
            holder.mSceneStatusTextview.setVisibility(View.VISIBLE);
        } else {
            holder.mNoNetworkTextview.setVisibility(View.VISIBLE);
            holder.mSceneStatusTextview.setVisibility(View.GONE);
        }

        holder.mSceneStatusTextview.setText(":" + mSceneList.get(position).sceneStatus);

        // onClick reads this tag back to choose the scene; it holds the position at the time of
        // binding.
        holder.mSceneCardView.setTag(position);
        holder.mSceneCardView.setOnClickListener(this);

        // A fresh horizontal layout manager and image adapter are set on every bind, because the
        // holder may last have shown another scene.
        holder.mImageRecyclerview.setLayoutManager(new LinearLayoutManager(holder.mImageRecyclerview.getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The image click callback keeps the bound position of this scene
        setSceneImageAdapter(position, holder.mImageRecyclerview);
    }


    private void setSceneImageAdapter(final int position, RecyclerView imageRecyclerview) {
        imageRecyclerview.setAdapter(new SceneImageAdapter(mSceneList.get(position).sceneImageItems, new SceneImageAdapter.SceneImageAdapterListener() {
            @Override
            public void onSceneImageClick(int imagePosition) {
                if (mFeedbackSceneAdapterListener != null) {
                    mFeedbackSceneAdapterListener.onSceneImageClick(imagePosition, mSceneList.get(position).sceneImageItems);
                }
            }
        }));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mSceneTypeTextview, mSceneTitleTextview, mSceneStatusTextview, mNoNetworkTextview;
        private RecyclerView mImageRecyclerview;
        private CardView mSceneCardView;

        public ViewHolder(View view) {
            super(view);

            mSceneTypeTextview = (TextView) view.findViewById(R.id.scene_type_textview);
            mSceneTitleTextview = (TextView) view.findViewById(R.id.scene_title_textview);
            mSceneStatusTextview = (TextView) view.findViewById(R.id.scene_status_textview);
            mImageRecyclerview = (RecyclerView) view.findViewById(R.id.scene_image_recyclerview);

            mNoNetworkTextview = view.findViewById(R.id.no_internet_status_textview);
            mSceneCardView = view.findViewById(R.id.scene_layout);

        }
    }

    /*
     * Scene and scene image click callbacks
     */
    public interface FeedbackSceneAdapterListener {
        void onSceneButtonClick(SceneItem sceneItem);

        void onSceneImageClick(int imagePosition, List<SceneImageDataModel> sceneImageItems);
    }

    /*
     * notify changes for particular Scene Id
     */
    public synchronized void notifyImageUploaded(String sceneUid, String status) {

        if (mSceneList != null) {
            // This is a linear search with a case-insensitive uid match. For example, with three
            // items where the second matches, the loop stops with position 1.
            int position = 0;
            boolean isFound = false;

            for (SceneItem item : mSceneList) {
                if (item.sceneUid.equalsIgnoreCase(sceneUid)) {
                    isFound = true;
                    break;
                }
                position++;
            }

            // A scene already marked Processed keeps that status. An unmatched uid changes nothing
            // because isFound stays false, even though position has then run to the list size.
            if (isFound && !mSceneList.get(position).sceneStatus.equals("Processed")) {
                MyBugfender.Log.d(FeedbackSceneAdapter.class.getSimpleName(), "notifyImageUploaded: " + status);
                mSceneList.get(position).sceneStatus = status;

                // Only the changed row is redrawn, which also rechecks that row's network notice.
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.scene_layout:

                if (mFeedbackSceneAdapterListener != null) {
                    mFeedbackSceneAdapterListener.onSceneButtonClick(mSceneList.get((int) v.getTag()));
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mSceneList != null ? mSceneList.size() : 0;
    }
}
