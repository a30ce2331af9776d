/*
 * Fills list rows for VirtualHubMessage items with name, signal strength, tags, a combined data
 * and image status line, and a coloured device status. Rows marked as updating get a solid green
 * background, and the rest get the list row selector. getView reads the item through the getters
 * on VirtualHubMessage and writes into the views collected in a ViewHolder.
 */
package com.melretia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melretia.common.VirtualHubMessage;
import com.jalnoria.main.R;

import java.util.ArrayList;

public class VirtualHubDeviceListAdapter extends ArrayAdapter<VirtualHubMessage> {
	private static final String TAG = "VirtualHubDeviceListAdapter";

	public VirtualHubDeviceListAdapter(ArrayList<VirtualHubMessage> messages, Context context) {
		super(context, 0, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(R.layout.virtualhub_listitem_device, null);
		}

		// A new holder is filled on every call, whether or not the view was recycled, and is then
		// stored as the view's tag.
		ViewHolder holder = new ViewHolder();
		holder.deviceName = (TextView) v.findViewById(R.id.device_name);
		holder.deviceRssi = (TextView) v.findViewById(R.id.device_rssi);
		holder.deviceTags = (TextView) v.findViewById(R.id.device_tags);
		holder.deviceDataImageStatus = (TextView) v.findViewById(R.id.device_data_image_status);
		holder.deviceStatus = (TextView) v.findViewById(R.id.device_status);
		holder.itemBackground = (TableLayout) v.findViewById(R.id.item_background);
		v.setTag(holder);

		VirtualHubMessage item = getItem(position);

		holder.deviceName.setText(item.getDeviceName());

		// Tags are shown only for named devices that are not SBB-SB
		if (item.getDeviceName() != null && item.getDeviceName().length() > 0 && item.getDeviceName().indexOf("SBB-SB") < 0)
			holder.deviceTags.setText(item.getTags());
		else
			holder.deviceTags.setText("");
		holder.deviceRssi.setText(item.getRssi());

		// Empty or null parts are skipped, but the separators stay with the part that follows
		// them. For example, status "OK", data "12" and image status "Done" give "OK/12 Done",
		// while an empty status with data "12" gives "/12".
		String str = "";
		if (item.getDeviceDataStatus() != null && item.getDeviceDataStatus().length() > 0)
			str += item.getDeviceDataStatus();
		if (item.getDeviceData() != null && item.getDeviceData().length() > 0)
			str += "/" + item.getDeviceData();

		if (item.getDeviceImageStatus() != null && item.getDeviceImageStatus().length() > 0)
			str += " " + item.getDeviceImageStatus();

		holder.deviceDataImageStatus.setText(str);
		holder.deviceStatus.setText(item.getDeviceStatus());
		// The colour string goes through Color.parseColor. When it is null, a recycled row keeps
		// whatever text colour it had before.
		if (item.getColor() != null)
			holder.deviceStatus.setTextColor(Color.parseColor(item.getColor()));

		// Each branch sets the background explicitly, so a recycled row never carries over the
		// green fill from an earlier item.
		if (item.isUpdating())
			holder.itemBackground.setBackgroundColor(Color.parseColor("#4CC417"));
		else
			holder.itemBackground.setBackgroundResource(R.drawable.bluetooth_list_row_selector);
		return v;
	}

	/**
	 * Holds the row's views that getView writes into.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceRssi;
		TextView deviceTags;
		TextView deviceDataImageStatus;
		TextView deviceStatus;
		TableLayout itemBackground;
	}
}
