/*
 * Fills the rows of a promotion's redemption history from a list of PromotionListDetailModel
 * entries, recycling row views through a ViewHolder kept as the view's tag. Row 0 is drawn as a
 * bold black header with a red dotted divider. Later rows restore the layout's original colours,
 * pass non-empty dates to PromotionDetailActivity for reformatting, and alternate the divider
 * between red dotted on even positions and the layout's own background on odd ones.
 */
package com.melretia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melretia.activity.PromotionDetailActivity;
import com.melretia.activity.R;
import com.melretia.model.PromotionListModel;

import java.util.ArrayList;

public class PromotionListDetailAdapter extends BaseAdapter {

	private ArrayList<PromotionListModel.PromotionListDetailModel> arrayList;
	private Context context;

	/**
	 * The list is held as given, and getCount reads its current size on each call.
	 */
	public PromotionListDetailAdapter(Context context,ArrayList<PromotionListModel.PromotionListDetailModel> arrayList) {
		this.context = context;
		this.arrayList = arrayList;

	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, not the model, so callers must index the list for the data.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PromotionListDetailAdapter.ViewHolder viewHolder;

		if (convertView == null) {

			// Inflated with no parent, so layout params set on the row's root are not applied.
			convertView = layoutInflater.inflate(R.layout.row_promotion_detail_list, null);
			viewHolder = new PromotionListDetailAdapter.ViewHolder();
			viewHolder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			viewHolder.tv_notification = (TextView) convertView.findViewById(R.id.tv_notification);
			viewHolder.tv_redemption = (TextView) convertView.findViewById(R.id.tv_redemption);
			viewHolder.view_item_bottom_line = (View) convertView.findViewById(R.id.view_item_bottom_line);
			// Captured once from the freshly inflated layout, before any header styling, so that a
			// recycled header view can be put back to these values.
			viewHolder.textColors = viewHolder.tv_date.getTextColors();
			viewHolder.bottomLine = viewHolder.view_item_bottom_line.getBackground();

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (PromotionListDetailAdapter.ViewHolder) convertView.getTag();
		}
		
		viewHolder.tv_notification.setText(arrayList.get(position).promotion_detail_notification);
		viewHolder.tv_redemption.setText(arrayList.get(position).promotion_detail_redemption);
		
		// first row is shown as a bold header
		if (position == 0) {
			// The header date is shown as stored, without reformatting.
			viewHolder.tv_date.setText(arrayList.get(position).promotion_detail_date);
			viewHolder.tv_date.setTextColor(Color.BLACK);
			viewHolder.tv_notification.setTextColor(Color.BLACK);
			viewHolder.tv_redemption.setTextColor(Color.BLACK);
			viewHolder.tv_date.setTypeface(viewHolder.tv_date.getTypeface(), Typeface.BOLD);
			// Uses tv_date's typeface, already bold from the line above, as the base for the other
			// two columns.
			viewHolder.tv_notification.setTypeface(viewHolder.tv_date.getTypeface(), Typeface.BOLD);
			viewHolder.tv_redemption.setTypeface(viewHolder.tv_date.getTypeface(), Typeface.BOLD);
			viewHolder.view_item_bottom_line.setBackground(context.getResources().getDrawable(R.drawable.dotted_line_red));

		}else {
			// A row view that showed the header gets the layout's own colours and typeface back.
			viewHolder.tv_date.setTextColor(viewHolder.textColors);
			viewHolder.tv_notification.setTextColor(viewHolder.textColors);
			viewHolder.tv_redemption.setTextColor(viewHolder.textColors);
			viewHolder.tv_date.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			viewHolder.tv_notification.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			viewHolder.tv_redemption.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			// Null or empty dates skip reformatting and are shown as they are; the length check
			// already excludes the empty string.
			if(arrayList.get(position).promotion_detail_date != null && arrayList.get(position).promotion_detail_date.length() > 0
					&& ! arrayList.get(position).promotion_detail_date.equals("")){

				String formattedDate = PromotionDetailActivity.ChangeDateFormateHasNoTime(arrayList.get(position).promotion_detail_date);
				viewHolder.tv_date.setText(formattedDate);
			} else {
				viewHolder.tv_date.setText(arrayList.get(position).promotion_detail_date);
			}

			// For example, positions 2 and 4 get the red dotted line and positions 1 and 3 the
			// layout's own background; position 0 is handled by the header branch.
			if(position%2 == 0){
				viewHolder.view_item_bottom_line.setBackground(context.getResources().getDrawable(R.drawable.dotted_line_red));
			} else {
				viewHolder.view_item_bottom_line.setBackground(viewHolder.bottomLine);
			}
		}


		return convertView;
	}

	public class ViewHolder {

		TextView tv_date, tv_notification, tv_redemption;
		View view_item_bottom_line;
		ColorStateList textColors;
		Drawable bottomLine;
	}
}
