/*
 * Builds or refills one square picture cell of a strip. It sizes the image from one of two
 * dimension resources and loads the picture's URL with Glide, showing a store placeholder until it
 * arrives. When enabled, a tap opens the gallery screen on the whole list, starting at this
 * picture. The caller passes the whole list and an index, not a single picture, so that the
 * gallery can page through the strip.
 */
package com.melretia.viewgenerator;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melretia.activity.MediaGalleryActivity;
import com.melretia.activity.R;
import com.melretia.model.LocationImageModel;
import com.melretia.model.MediaGalleryModel;

import java.util.List;

/**
 * One picture of a strip (outlet pictures, product pictures).
 */
public class LocationImageRowView {

    private final Context context;
    /**
     * Fixed for the generator's life; it decides whether rows get a click listener at all.
     */
    private final boolean openGalleryOnTap;
    private final boolean large;

    /**
     * @param openGalleryOnTap a tap opens the strip's pictures in the gallery
     * @param large            the outlet-picture size, else the smaller product-picture size
     */
    public LocationImageRowView(Context context, boolean openGalleryOnTap, boolean large) {
        this.context = context;
        this.openGalleryOnTap = openGalleryOnTap;
        this.large = large;
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, final List<LocationImageModel> images, final int index) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_location_image, parent, false);
        ImageView image = view.findViewById(R.id.img_location_image);
        // The dimension resource is converted to whole pixels for the screen density. Writing the
        // same value to both width and height makes the cell square, whatever the layout file
        // says.
        int size = context.getResources().getDimensionPixelSize(large ? R.dimen.location_image_size : R.dimen.product_image_size);
        image.getLayoutParams().width = size;
        image.getLayoutParams().height = size;
        // Glide shows the placeholder until the load finishes. On a recycled cell it replaces any
        // earlier request for this ImageView, so an older picture cannot land in the cell.
        Glide.with(context).load(images.get(index).getLocationImageUrl()).placeholder(R.drawable.ic_store_placeholder).into(image);
        if (openGalleryOnTap) {
            view.setOnClickListener(v -> {
                MediaGalleryModel model = new MediaGalleryModel();
                // The gallery gets the tapped index as its start position and the same list the
                // strip shows. The model travels as an intent extra under key_model, so
                // MediaGalleryModel must be a type putExtra accepts, Serializable or Parcelable.
                model.setPosition(index);
                model.setLocationImages(images);
                context.startActivity(new Intent(context, MediaGalleryActivity.class).putExtra("key_model", model));
            });
        }
        return view;
    }
}
