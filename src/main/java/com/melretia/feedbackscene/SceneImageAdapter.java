/*
 * Shows each stored scene image in a RecyclerView row by loading its local file path with Glide,
 * with a camera icon when loading fails. The adapter itself is the click listener for every image
 * view. The row's position is stored on the view as a tag, so a click can pass that index to the
 * listener given at construction.
 */
package com.melretia.feedbackscene;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melretia.activity.R;
import com.melretia.database.model.SceneImageDataModel;

import java.util.List;

public class SceneImageAdapter extends RecyclerView.Adapter<SceneImageAdapter.ViewHolder> implements View.OnClickListener {

    private List<SceneImageDataModel> mSceneImageList;
    private SceneImageAdapterListener mSceneImageAdapterListener;

    public interface SceneImageAdapterListener {

        void onSceneImageClick(int position);
    }

    public SceneImageAdapter(List<SceneImageDataModel> sceneImageList, SceneImageAdapterListener sceneImageAdapterListener) {
        mSceneImageList = sceneImageList;
        this.mSceneImageAdapterListener = sceneImageAdapterListener;
    }


    @NonNull
    @Override
    public SceneImageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_scene_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        String imageUrl = "file://" + mSceneImageList.get(position).imagePath;
        Log.i(SceneImageAdapter.class.getSimpleName(), "imageUrl: " + imageUrl);
        Glide.with(holder.mSceneImageView.getContext()).load(imageUrl)
                .error(R.drawable.camera_icon)
                .into(holder.mSceneImageView);
        // onClick casts this tag back to Integer, so it must stay a boxed int; it is reset on
        // every bind because recycled holders carry an older position.
        holder.mSceneImageView.setTag(position);
        holder.mSceneImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Only clicks on the view with this id reach the listener, and a null listener makes
            // the click a no-op.
            case R.id.scene_imageview:

                if (mSceneImageAdapterListener != null) {
                    mSceneImageAdapterListener.onSceneImageClick((Integer) v.getTag());
                }
        }
    }

    @Override
    public int getItemCount() {

        // A null list yields zero rows instead of throwing.
        return mSceneImageList != null ? mSceneImageList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mSceneImageView;

        public ViewHolder(View itemView) {

            super(itemView);

            mSceneImageView = itemView.findViewById(R.id.scene_imageview);
        }
    }
}
