/*
 * Reads a MediaGalleryModel from "key_model" and pages through its location images in a ViewPager.
 * Each page is an ImageView loaded by Glide, and the pager opens at the model's position.
 */
package com.melretia.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melretia.abstractclass.BaseActivity;
import com.melretia.model.LocationImageModel;
import com.melretia.model.MediaGalleryModel;

import java.util.List;

/**
 * The pictures of a MediaGalleryModel ("key_model"), one a page, from the one it names.
 */
public class MediaGalleryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery);
        MediaGalleryModel model = (MediaGalleryModel) getIntent().getSerializableExtra("key_model");
        final List<LocationImageModel> images = model.getLocationImages();
        ViewPager pager = findViewById(R.id.vp_media_gallery);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A null image list gives no pages.
                return images == null ? 0 : images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page object is the ImageView itself, as returned by instantiateItem.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(MediaGalleryActivity.this);
                // The placeholder shows until the image at this URL has loaded.
                Glide.with(MediaGalleryActivity.this).load(images.get(position).getLocationImageUrl()).placeholder(R.drawable.ic_store_placeholder).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Called after setAdapter so the pager knows the count. ViewPager clamps a position
        // outside 0 to count minus 1.
        pager.setCurrentItem(model.getPosition());
    }
}
