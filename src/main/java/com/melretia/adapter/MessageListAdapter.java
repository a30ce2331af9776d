/*
 * Binds each Message in the adapter's list to a row built from the message_list_item layout,
 * showing its source, its date formatted by Utils.getLogDateToString, and its text.
 */
package com.melretia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melretia.common.Message;
import com.jalnoria.main.R;
import com.lelibrary.androidlelibrary.Utils;

import java.util.ArrayList;

public class MessageListAdapter extends ArrayAdapter<Message> {
	private TextView messageDate;
	private TextView messageSource;
	private TextView message;

	public MessageListAdapter(ArrayList<Message> messages, Context context) {
		super(context, 0, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		// Check if an existing view is being reused, otherwise inflate the view

		if (convertView == null) {
			// A new row is inflated only when no recycled view is passed in; passing the parent
			// with false applies the list's layout parameters without attaching the row.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_list_item, parent, false);
		}
		// The three fields are reassigned on every call, so they only ever point at the views of
		// the row bound most recently.
		messageSource = (TextView) convertView.findViewById(R.id.message_source);
		messageDate = (TextView) convertView.findViewById(R.id.message_date);
		message = (TextView) convertView.findViewById(R.id.message);

		Message item = getItem(position);

		messageSource.setText(item.getSource());
		messageDate.setText(Utils.getLogDateToString(item.getDate()));
		message.setText(item.getMessage());

		return convertView;
	}
}
