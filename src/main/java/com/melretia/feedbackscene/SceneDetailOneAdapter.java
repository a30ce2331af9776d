/*
 * Binds a list of SceneDetailOneItem into rows that each show a title, a data text and an image.
 * The image is always the same bundled drawable, which also serves as the error image, so only the
 * two texts change from row to row.
 */
package com.melretia.feedbackscene;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melretia.activity.R;
import com.melretia.feedbackscene.model.SceneDetailOneItem;

import java.util.List;

public class SceneDetailOneAdapter extends RecyclerView.Adapter<SceneDetailOneAdapter.ViewHolder> {

    /**
     * Held by reference; a null list gives zero rows.
     */
    private List<SceneDetailOneItem> mSceneOneList;

    public SceneDetailOneAdapter(List<SceneDetailOneItem> sceneDetailOneItems) {
        mSceneOneList = sceneDetailOneItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_scene_detail_one, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mCokeTitleTextview.setText(mSceneOneList.get(position).name);
        holder.mCokeDataTextView.setText(mSceneOneList.get(position).data);
        // Glide takes its context from the image view, so the adapter needs no context of its own.
        Glide.with(holder.mCokeImageView.getContext())
                .load(R.drawable.white_coke)
                .error(R.drawable.white_coke)
                .into(holder.mCokeImageView);
    }

    @Override
    public int getItemCount() {
        return mSceneOneList != null ? mSceneOneList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mCokeTitleTextview;
        private TextView mCokeDataTextView;
        private ImageView mCokeImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mCokeTitleTextview = itemView.findViewById(R.id.coke_title_textview);
            mCokeDataTextView = itemView.findViewById(R.id.coke_data_textview);
            mCokeImageView = itemView.findViewById(R.id.coke_imageview);
        }
    }
}
