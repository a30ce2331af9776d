/*
 * Screen that shows status messages and a list of hub messages held in the shared Common state,
 * and edits upload-service settings. onCreate fills the controls from preferences and wires two
 * buttons. One saves the settings and starts or stops UploadDataService; the other copies the
 * database to local storage. initialization registers this activity as a status listener and
 * publishes its list adapter through Common, and onDestroy undoes both, so Common holds no
 * reference after the screen closes. Status text arrives through update.
 */
package com.melretia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melretia.adapter.VirtualHubDeviceListAdapter;
import com.melretia.common.preferences;
import com.melretia.services.UploadDataService;
import com.jalnoria.main.R;
import com.lelibrary.androidlelibrary.Utils;

import java.io.File;

/**
 * The Class VirtualHubActivity.
 */
public class VirtualHubActivity extends Activity implements IUpdateMessageListener {

	/** hubList. */
	private ListView hubList;

	/** The status text view. */
	private TextView statusTextView;

	/** The m hub list adapter. */
	private VirtualHubDeviceListAdapter mHubListAdapter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtual_hub);

		final CheckBox chk_runservice = (CheckBox) findViewById(R.id.chk_runservice);
		// The checkbox starts from the stored preference, so it reflects the saved choice, not
		// whether the service is running now.
		chk_runservice.setChecked(preferences.getRunAsService(getApplicationContext()));

		final EditText edt_servicefrequency = (EditText) findViewById(R.id.edt_servicefrequency);
		// Concatenating with "" turns the stored int frequency into text for the field, for
		// example 15 becomes "15".
		edt_servicefrequency.setText("" + preferences.getServiceFrequency(getApplicationContext()));

		Button btn_applyandsave = (Button) findViewById(R.id.btn_applyandsave);
		btn_applyandsave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank input stops the save before any preference or service changes, so a
				// partial save never happens.
				if (TextUtils.isEmpty(edt_servicefrequency.getText())) {
					Toast.makeText(getApplicationContext(), "Please fill service frequency value.", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				hideSoftKeyboard(v);

				// The run-as-service flag is saved before the service is started, so the new
				// instance sees the updated value.
				preferences.setRunAsService(getApplicationContext(), chk_runservice.isChecked());
				if (chk_runservice.isChecked()) {
					// Stopping first forces a fresh start of the service; startService alone on a
					// running instance only delivers another start command.
					getApplicationContext().stopService(new Intent(getApplicationContext(), UploadDataService.class));
					getApplicationContext().startService(new Intent(getApplicationContext(), UploadDataService.class));
				} else {
					getApplicationContext().stopService(new Intent(getApplicationContext(), UploadDataService.class));
				}

				// Every save turns continuous running off and stores the parsed frequency, both
				// after the service has already been restarted.
				preferences.setRunContinuously(getApplicationContext(), false);
				preferences.setServiceFrequency(getApplicationContext(),
						Integer.parseInt(edt_servicefrequency.getText().toString()));
				Toast.makeText(getApplicationContext(), "Setting saved successfully.", Toast.LENGTH_LONG).show();
			}
		});

		Button btn_dbbackup = (Button) findViewById(R.id.btn_dbbackup);
		btn_dbbackup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftKeyboard(v);

				// A null result means no backup file was produced, and in that case no toast is
				// shown.
				File file = Utils.copyDBToLocal(getApplication());
				if (file != null) {
					Toast.makeText(getApplicationContext(), "DB Backup successfully on => " + file.getPath(),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		statusTextView = (TextView) findViewById(R.id.virtualHub_status);
		// The last message held in Common is shown at once, before any new update arrives.
		statusTextView.setText(Common.lastUpdatedMessage);

		// The status bar colour can only be set on API 21 and later, together with the flag that
		// lets the window draw the system bar background.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}

		initialization();
	}

	/**
	 * Posting to the view's queue defers the hide until the current click handling finishes; a
	 * null view is ignored.
	 */
	private void hideSoftKeyboard(final View v) {
		if (v == null)
			return;
		try {
			v.post(new Runnable() {

				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Initialization.
	 */
	private void initialization() {
		// The adapter wraps the shared message list from Common. Registering it there lets Common
		// refresh the list while this screen is open.
		mHubListAdapter = new VirtualHubDeviceListAdapter(Common.getVirtualHubMessageList(), this);
		Common.addVirtualHubStatusListener(this);
		Common.setVirtualHubListAdapter(mHubListAdapter);

		hubList = (ListView) findViewById(R.id.main_activity_hubList);
		hubList.setAdapter(mHubListAdapter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that open a submenu go straight to the default handling, before the home check.
		if (item.getSubMenu() != null) {
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId()) {
		case android.R.id.home:

			finish();
			return true;
		default:

			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The listener and adapter are cleared before super.onDestroy, so Common stops calling
		// into this finished activity.
		Common.removeVirtualHubStatusListener(this);
		Common.setVirtualHubListAdapter(null);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melretia.main.IUpdateMessageListener#update(java.lang.String)
	 */
	@Override
	public void update(final String msg) {
		// Each status message from Common replaces the text shown in the status view.
		statusTextView.setText(msg);
	}
}
