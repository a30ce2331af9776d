/*
 * Renders each facing as a row with name, sku, category, count and a product image loaded from its
 * url. A per-row spinner is shown while Glide loads and hidden when the load ends in success or
 * failure. A divider separates the rows and is hidden on the last one.
 */
package com.melretia.feedbackscene;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melretia.activity.R;
import com.melretia.feedbackscene.model.SceneResult;

import java.util.List;

public class SceneDetailTwoAdapter extends RecyclerView.Adapter<SceneDetailTwoAdapter.ViewHolder> {
    /**
     * Held by reference; a null list gives zero rows, and getItemCount reads its current size.
     */
    private List<SceneResult.Facings> mSceneTwoList;

    public SceneDetailTwoAdapter(List<SceneResult.Facings> facings) {
        mSceneTwoList = facings;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_scene_detail_two, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.mCokeNameTextView.setText(mSceneTwoList.get(position).name);
        holder.mCokeNumberTextView.setText(mSceneTwoList.get(position).sku);
        holder.mCokeCategoryTextView.setText(mSceneTwoList.get(position).category);
        // Concatenating with "" turns the count into text, so setText never receives an int that
        // TextView would treat as a string resource id.
        holder.mCokeDataTextView.setText("" + mSceneTwoList.get(position).count);
        // The spinner is shown on every bind because a recycled row may still have it hidden from
        // an earlier load.
        holder.mProgressBar.setVisibility(View.VISIBLE);
        Glide.with(holder.mCokeImageView.getContext())
                .load(mSceneTwoList.get(position).productImageUrl)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        holder.mProgressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.mProgressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .error(R.drawable.white_coke)
                .into(holder.mCokeImageView);

        // Only the last row hides its divider; with 5 items position 4 hides it and positions 0 to
        // 3 show it, and it is set both ways because rows are recycled.
        if (position == mSceneTwoList.size() - 1) {
            holder.mHorizontalLineLayout.setVisibility(View.GONE);
        } else {
            holder.mHorizontalLineLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mSceneTwoList != null ? mSceneTwoList.size() : 0;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mCokeNameTextView;
        TextView mCokeNumberTextView;
        TextView mCokeCategoryTextView;
        TextView mCokeDataTextView;
        ImageView mCokeImageView;
        FrameLayout mHorizontalLineLayout;
        ProgressBar mProgressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            mCokeImageView = itemView.findViewById(R.id.coke_imageview);
            mCokeNameTextView = itemView.findViewById(R.id.coke_title_textview);
            mCokeNumberTextView = itemView.findViewById(R.id.coke_number_textview);
            mCokeCategoryTextView = itemView.findViewById(R.id.coke_brand_textview);
            mCokeDataTextView = itemView.findViewById(R.id.coke_data_textview);
            mHorizontalLineLayout = itemView.findViewById(R.id.horizontal_line_layout);
            mProgressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
