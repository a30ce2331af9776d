/*
 * Holds the app's shared static state and utility helpers for scanning smart coolers. It keeps two
 * bounded lists: a newest-first log of messages and a list of virtual hub device entries keyed by
 * MAC address. Each list is updated through its registered adapter when one is set, or directly
 * when none is. Static listeners receive hub status strings, and the last string is kept for late
 * readers. The rest converts values to fixed-size byte arrays, hex text and CRCs, reads battery
 * and Wi-Fi details, zips files, formats times, builds stock tables and shows Bluetooth, location
 * and alert dialogs.
 */
package com.melretia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melretia.adapter.MessageListAdapter;
import com.melretia.adapter.VirtualHubDeviceListAdapter;
import com.melretia.common.Message;
import com.melretia.common.MessageList;
import com.melretia.common.VirtualHubMessage;
import com.melretia.common.VirtualHubMessageList;
import com.lelibrary.androidlelibrary.model.CommandDataModel;
import com.lelibrary.androidlelibrary.model.StockDetailModel;
import com.lelibrary.configuration.Commands;

import coolerIoT.HarborCredentials;
import coolerIoT.SmartDevice;
import coolerIoT.SmartDeviceType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Common {
	public static final int scanTime = 1000 * 10;
	public static final int scanRepeatTime = 30000;
	public static final int downloadDeviceDataDelay = 0;
	public static final int commandDelay = 0;
	public static HarborCredentials harborCredentials;
	public static String bleTagPassword;

	public static final int emptyProduct = 18;

	public static String smartDeviceLogFolder = "SmartCooler";
	public static String smartDeviceLogFileName = "SmartCoolerApp.log";

	/**
	 * Builds the folder path under external storage and creates it if absent. mkdir creates only
	 * the last level and its result is ignored, so the path is returned even when creation fails.
	 */
	public static String createDefaultLogFolder() {
		String path = Environment.getExternalStorageDirectory() + File.separator + smartDeviceLogFolder;

		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}
		return path;
	}

	// /////// MESSAGE LIST ////////
	private static final MessageList mMessageList = new MessageList(100);

	public static MessageList getLogList() {
		return mMessageList;
	}

	private static MessageListAdapter mMessageListAdapter = null;

	public static void setMessageListAdapter(MessageListAdapter messageListAdapter) {
		mMessageListAdapter = messageListAdapter;
	}

	/**
	 * New entries go to index 0, so the list reads newest first. When an adapter is registered the
	 * insert goes through it so the view refreshes; otherwise the bare list is changed.
	 */
	public static void addToMessageList(String source, Date date, String message) {
		MessageListAdapter messageListAdapter = mMessageListAdapter;
		Message msg = new Message(source, date, message);
		if (messageListAdapter != null) {
			messageListAdapter.insert(msg, 0);
		} else {
			mMessageList.add(0, msg);
		}

	}

	// ///// END MESSAGE LIST /////

	//
	// SMART VISION DEVICES
	//
	private static final VirtualHubMessageList mVirtualHubMessageList = new VirtualHubMessageList(100);

	public static VirtualHubMessageList getVirtualHubMessageList() {
		return mVirtualHubMessageList;
	}

	private static VirtualHubDeviceListAdapter mVirtualHubDeviceListAdapter = null;

	public static void setVirtualHubListAdapter(VirtualHubDeviceListAdapter virtualHubDeviceListAdapter) {
		mVirtualHubDeviceListAdapter = virtualHubDeviceListAdapter;
	}

	/**
	 * Empties the hub list and, if an adapter is registered, tells it to redraw so stale rows
	 * disappear.
	 */
	public static void clearVirtualHubList() {
		mVirtualHubMessageList.clear();
		if (mVirtualHubDeviceListAdapter != null) {
			mVirtualHubDeviceListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the last string passed to updateVirtualHubStatus(String), so a screen that registers
	 * later can show the current status at once.
	 */
	public static String lastUpdatedMessage = "";
	private static List<IUpdateMessageListener> virtualHubStatusListeners = new ArrayList<IUpdateMessageListener>();

	/**
	 * Ignores a listener that is already registered (by equals), so a screen that registers twice
	 * is notified only once per update.
	 */
	public static void addVirtualHubStatusListener(IUpdateMessageListener listener) {
		if (!virtualHubStatusListeners.contains(listener)) {
			virtualHubStatusListeners.add(listener);
		}
	}

	public static void removeVirtualHubStatusListener(IUpdateMessageListener listener) {
		virtualHubStatusListeners.remove(listener);
	}

	/**
	 * Listeners are called in registration order before lastUpdatedMessage changes. The list is
	 * iterated directly, so a listener must not add or remove listeners from inside update.
	 */
	public static void updateVirtualHubStatus(String message) {
		for (IUpdateMessageListener listener : virtualHubStatusListeners) {
			listener.update(message);
		}
		lastUpdatedMessage = message;
	}

	/**
	 * Clears the updating flag on every hub entry, then asks the adapter, if any, to redraw.
	 */
	public static void resetVirtualHubStatus() {
		int count = mVirtualHubMessageList.size();
		for (int i = 0; i < count; i++) {
			mVirtualHubMessageList.get(i).setUpdating(false);
		}
		if (mVirtualHubDeviceListAdapter != null) {
			mVirtualHubDeviceListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Finds the entry whose MAC matches the device, ignoring case, and clears the updating flag on
	 * every other entry. Only a ScanRecord update may create a new entry; any other type for an
	 * unknown device returns at once with no redraw. A null device skips all changes but still
	 * triggers a redraw.
	 */
	public static void updateVirtualHubStatus(SmartDevice sd, VirtualHubUpdateType updateType,
			VirtualHubUpdateData updateData) {

		VirtualHubMessage foundMsg = null;
		if (sd != null) {
			String macAddress = sd.getAddress();
			if (mVirtualHubMessageList != null) {
				int count = mVirtualHubMessageList.size();
				for (int i = 0; i < count; i++) {
					// The loop does not break, so if two entries share a MAC the later one is the
					// one updated.
					if (mVirtualHubMessageList.get(i).getMacAddress().equalsIgnoreCase(macAddress)) {
						foundMsg = mVirtualHubMessageList.get(i);
					} else {
						mVirtualHubMessageList.get(i).setUpdating(false);
					}
				}
			}

			boolean isNew = false;
			if (foundMsg == null) {
				if (updateType == VirtualHubUpdateType.ScanRecord) {
					isNew = true;
					foundMsg = new VirtualHubMessage();
				} else {
					return;
				}
			}
			// Name, MAC and the updating flag are refreshed for every update type, so the matched
			// row is the only one shown as updating.
			foundMsg.setDeviceName(sd.getName(), sd.getDeviceTypeId());
			foundMsg.setMacAddress(sd.getAddress());
			foundMsg.setUpdating(true);

			switch (updateType) {
			case ScanRecord:
				// A scan record resets the data and image progress fields to empty, so each new
				// advertisement starts a fresh download display.
				foundMsg.setTags(getTags(sd));
				foundMsg.setRssi(Integer.toString(sd.getRssi()));
				if (sd.getDeviceType() == SmartDeviceType.SmartVision) {
					// Only SmartVision devices get an image marker ("Img" or "NoImg"); other types
					// get an empty string.
					foundMsg.setDeviceImage((sd.getIsPictureAvailable() == true) ? "Img" : "NoImg");
				} else {
					foundMsg.setDeviceImage("");
				}
				foundMsg.setDeviceData("");
				foundMsg.setDeviceDataStatus("");
				foundMsg.setDeviceImageStatus("");
				break;
			case Message:
				foundMsg.setDeviceStatus(updateData.DeviceStatus);
				// A null colour keeps the entry's previous colour instead of clearing it.
				if (updateData.Color != null) {
					foundMsg.setColor(updateData.Color);
				}
				break;
			case DataDownload:
				foundMsg.setDeviceData(Integer.toString(updateData.DataCount));
				foundMsg.setDeviceDataStatus(Integer.toString(updateData.DataIndex));
				break;
			case ImageDownload:
				foundMsg.setDeviceImageStatus(updateData.ImageStatus);
				break;
			default:
				break;
			}
			// New entries are added only after all fields are set, through the adapter when one is
			// registered, else straight into the list.
			if (isNew) {
				if (mVirtualHubDeviceListAdapter != null) {
					mVirtualHubDeviceListAdapter.add(foundMsg);
				} else {
					mVirtualHubMessageList.add(foundMsg);
				}
			}
		}
		if (mVirtualHubDeviceListAdapter != null) {
			mVirtualHubDeviceListAdapter.notifyDataSetChanged();
		}
	}

	// //// UPDATEABLE FIELDS ////////
	public static String smartDeviceSerialPrefix = null;
	public static int AndroidAppMustUpdateVersionCode = 0;
	public static int AndroidAppShouldUpdateVersionCode = 0;
	public static int apnPacket = 0;
	public static int stmDfuCommandTimeout = 5000;
	public static ArrayList<String> apnList = new ArrayList<String>();
	// ///// END UPDATEABLE FIELDS /////////

	//
	// HELPER
	//

	public static ArrayList<CommandDataModel> getStandByAndTakePictureStatusData(SmartDevice smartDevice,
			boolean alsoSetStandByStatus, boolean updateStandByStatus, String standByStatus, boolean updatePictureStatus,
			String takePictureStatus) {
		// Returns a one-element list. alsoSetStandByStatus picks the standby read command and
		// title, otherwise the take-picture ones. The matching update flag picks the caller's
		// string over the device's current value. Example: alsoSetStandByStatus false and
		// updatePictureStatus false give READ_TAKE_PICTURE_STATUS, Title "Take Picture Status" and
		// Data set to the device's take-picture flag as text, such as "true".
		ArrayList<CommandDataModel> result = new ArrayList<CommandDataModel>();
		CommandDataModel model = new CommandDataModel();
		model.Command = (alsoSetStandByStatus == true ? Commands.READ_STANDBY_STATUS : Commands.READ_TAKE_PICTURE_STATUS);
		String status = "";
		if (alsoSetStandByStatus == true) {
			if (updateStandByStatus == true)
				status = standByStatus;
			else
				status = smartDevice.getIsStandByControlStatus().toString();
		} else {
			if (updatePictureStatus == true)
				status = takePictureStatus;
			else
				status = smartDevice.getIsTakePictureEnable().toString();
		}
		model.Data = status;
		model.Title = (alsoSetStandByStatus == true ? "StandBy Status" : "Take Picture Status");
		model.StatusId = 1;
		result.add(model);
		return result;
	}

	/**
	 * Joins the device's flags into one comma-separated string, with door state always last and
	 * unterminated. Example: health and motion available, a SmartVision with picture taking off,
	 * door shut gives "Health,Motion,No Pic,Close".
	 */
	private static String getTags(SmartDevice smartdevice) {
		String result = "";
		result += (smartdevice.getIsHealthEventAvailable() == true ? "Health," : "");
		result += (smartdevice.getIsMotionEventAvailable() == true ? "Motion," : "");
		result += (smartdevice.getIsStandByControlStatus() == true ? "Standby," : "");
		result += (smartdevice.getDeviceType() == SmartDeviceType.SmartVision ? ((smartdevice
				.getIsTakePictureEnable() == true) ? "Pic," : "No Pic,") : "");
		result += (smartdevice.getIsPictureAvailable() == true ? "Image," : "");
		result += (smartdevice.getIsDoorOpen() == true ? "Open" : "Close");

		return result;
	}

	//
	// END SMART VISION DEVICES
	//

	public static void showBluetoothDialog(String title, String body, Context context) {

		// The Settings button dismisses the dialog and asks the system to turn Bluetooth on with
		// request code 1000. The context must be an Activity because of the cast in that handler.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				((Activity) context).startActivityForResult(enableBtIntent, 1000);
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(body);
		alertDialogBuilder.show();
	}

	public static void showAlertDialog(String title, String body, Context context) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(body);
		alertDialogBuilder.show();
	}

	/**
	 * Holds the view references for one cooler summary row: temperature, light, stock and purity
	 * icons and texts. The fields are package-private, so only classes in this package can fill
	 * them.
	 */
	public static class CoolerItemViewHolder {

		ImageView tempImageView;

		TextView tempratureTextView;

		TextView tempratureTextView_row2;

		ImageView lightImageView;

		TextView lightTextView;

		TextView summary_light_txt_row2;

		ImageView summary_stock_img;

		TextView summary_stock_txt;

		TextView summary_stock_txt_row2;

		ImageView summary_purity_img;

		TextView summary_purity_txt;

		TextView summary_purity_txt_row2;

	}

	/**
	 * Set by createTableLayout and read by getScale; dpToPx therefore needs createTableLayout to
	 * have run at least once.
	 */
	private static Context context = null;

	/**
	 * Lays products out row-major, walking productRowList with one index across all rows. Example:
	 * rowCount 2 and itemPerRow 3 read items 0 to 5, so the list must hold at least rowCount *
	 * itemPerRow items or get throws. Each cell stacks the product name over a coloured dot.
	 */
	public static TableLayout createTableLayout(List<StockDetailModel> productRowList, int rowCount, int itemPerRow,
			String[] sizeListData, int[] imageListData, Context appContext) {
		// Stored statically so getScale can later read display metrics without a parameter.
		context = appContext;
		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams();
		tableRowParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		tableRowParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		TableLayout tableLayout = new TableLayout(context);
		tableLayout.setBackgroundColor(Color.WHITE);
		tableLayout.setStretchAllColumns(true);
		tableLayout.setPadding(4, 0, 4, 10);

		int loopIndex = 0;
		TableRow.LayoutParams cellLayout = new TableRow.LayoutParams();
		// Cell height is a raw pixel value, not converted through dpToPx like the dot size.
		cellLayout.height = 70;

		for (int i = 0; i < rowCount; i++) {

			TableRow tableRow = new TableRow(context);

			for (int j = 0; j < itemPerRow; j++) {
				StockDetailModel stockDetailModel = productRowList.get(loopIndex);

				TextView textView = new TextView(context);
				LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(textLayout);
				textView.setText(stockDetailModel.Name);

				// Foreign products get opaque blue text; all others get opaque black (ARGB
				// values).
				final int foreignTextColor = ((true == stockDetailModel.IsForeignProduct) ? 0xFF0000FF : 0xFF000000);
				textView.setTextColor(foreignTextColor);

				textView.setPadding(5, 2, 5, 2);

				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(6);

				LinearLayout colorLayout = new LinearLayout(context);
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				colorLayout.setLayoutParams(linearLayoutParams);
				colorLayout.setOrientation(LinearLayout.VERTICAL);

				ShapeDrawable oval = new ShapeDrawable(new OvalShape());
				// An empty GraphColor falls back to red. A non-empty value goes to
				// Color.parseColor, which throws IllegalArgumentException for text it cannot
				// parse.
				int colorOpacity = Color.parseColor("#FF0000");
				if (!stockDetailModel.GraphColor.equalsIgnoreCase("")) {
					colorOpacity = Color.parseColor(stockDetailModel.GraphColor);
				}
				oval.getPaint().setColor(colorOpacity);
				oval.getPaint().setStyle(Paint.Style.FILL);
				oval.getPaint().setAntiAlias(true);

				// The dot is 10 dp square, converted with the cached display scale.
				oval.setIntrinsicHeight((int) dpToPx(10f));
				oval.setIntrinsicWidth((int) dpToPx(10f));

				ImageView imageView = new ImageView(context);
				imageView.setImageDrawable(oval);
				RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(-1, -1);// width,height
				relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				imageView.setLayoutParams(relativeLayoutParams);

				colorLayout.addView(textView);
				colorLayout.addView(imageView);
				tableRow.addView(colorLayout, cellLayout);

				loopIndex++;
			}
			tableLayout.addView(tableRow, tableRowParams);
		}

		return tableLayout;
	}

	/**
	 * Zero means not yet computed; getScale caches the first nonzero result for the life of the
	 * process.
	 */
	private static float scale = 0;

	/**
	 * Scale is densityDpi / 160. Example: a 480 dpi screen gives 3.0, so dpToPx(10f) returns 30
	 * pixels.
	 */
	private static float getScale() {
		if (scale == 0) {
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			int dpi = metrics.densityDpi;

			float newscale = dpi / 160f;
			scale = newscale;
		}
		return scale;
	}

	/**
	 * Wraps one LengthFilter so callers can pass the result straight to setFilters.
	 */
	public static InputFilter[] getFilter(int length) {
		InputFilter st[] = new InputFilter[1];
		st[0] = new InputFilter.LengthFilter(length);
		return st;
	}

	/**
	 * Copies the string's bytes (platform default charset) into a 16-byte array, zero-padding the
	 * rest. Input encoding to more than 16 bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] getPassword(String cpassword) {
		byte[] password = new byte[16];
		byte[] tempPassword = cpassword.getBytes();
		for (int i = 0; i < tempPassword.length; ++i) {
			password[i] = tempPassword[i];
		}
		return password;
	}

	/**
	 * Same copy-and-pad as getPassword but into 6 bytes; input longer than 6 bytes throws.
	 */
	public static byte[] getLatLong(String clatlong) {
		byte[] latlong = new byte[6];
		byte[] templatlong = clatlong.getBytes();
		for (int i = 0; i < templatlong.length; ++i) {
			latlong[i] = templatlong[i];
		}
		return latlong;
	}

	/**
	 * ByteBuffer writes big-endian, so 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] getIntBytes(int val) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(val);
		return buffer.array();
	}

	/**
	 * Each pair of hex digits becomes one byte, high digit first. Example: "1aFF" gives {0x1A,
	 * (byte) 0xFF}. The string must have even length and hold only hex digits; an odd length makes
	 * charAt throw.
	 */
	public static byte[] hexStringToByteArray(String s) {

		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static float dpToPx(float dp) {
		float scale = getScale();
		return dp * scale;
	}

	/**
	 * Passing a null receiver to registerReceiver returns the sticky battery intent without
	 * registering anything. Only USB and AC plug types count as charging; any other plug value
	 * returns 0.
	 */
	static public byte isChargerConnected(Context context) {
		boolean charging = false;
		final Intent batteryIntent = context
				.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		boolean usbCharge = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC;

		if (usbCharge || acCharge) {

			charging = true;

		}

		return (byte) ((charging == true) ? 1 : 0);
	}

	/**
	 * Returns 50 when either extra is missing. Otherwise the level is scaled to a percentage.
	 * Example: level 45 of scale 100 gives 45; level 3 of scale 4 gives 75.
	 */
	public static byte getBatteryLevel(Context context) {
		Intent batteryIntent = context
				.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if (level == -1 || scale == -1) {
			return 50;
		}

		return (byte) (((float) level / (float) scale) * 100.0f);
	}

	/**
	 * Looks only at the interface named wlan0 and formats its hardware address as lowercase
	 * two-digit hex joined by colons, such as bytes 0x0A, 0xFF giving "0a:ff". A wlan0 with no
	 * hardware address returns an empty string. If wlan0 is not found or enumeration throws, the
	 * fixed literal below is returned.
	 */
	public static String getVHMacAddress() {
		String mac = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : interfaces) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					String hex = Integer.toHexString(b & 0xFF);
					if (hex.length() == 1)
						hex = '0' + hex;
					res1.append(hex + ":");
				}

				// Drops the trailing colon appended after the last byte.
				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				mac = res1.toString();
				return mac;
			}
		} catch (Exception ex) {
		}
		mac = "24:DA:9B:7F:3D:17";
		return mac;
	}

	/**
	 * Emits two lowercase hex digits per byte with no separator. Example: {0x01, (byte) 0xAB}
	 * gives "01ab".
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder hexString = new StringBuilder();
		for (int i = 0, len = bytes.length; i < len; ++i) {
			hexString.append(String.format("%02x", bytes[i] & 0xFF));
		}
		return hexString.toString();
	}

	/**
	 * Each file is stored under its name after the last '/', so directories are flattened. Data is
	 * copied in 2048-byte chunks. Any exception is printed and swallowed, so the caller gets no
	 * signal of failure. ZipOutputStream rejects a repeated entry name, so two paths with the same
	 * file name end the archive at the second one.
	 */
	static public void zip(String[] _files, String zipFileName) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			int BUFFER_SIZE = 2048;
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < _files.length; i++) {
				FileInputStream fi = new FileInputStream(_files[i]);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The first argument is not used; the CRC always starts at 0xFFFF.
	public static int getCRC(int initialCrc, byte[] buf) {
		int crc = 0xFFFF;

		for (int j = 0; j < buf.length; j++) {
			// Each byte is XORed into the low eight bits, then shifted out one bit at a time,
			// folding in 0xA001 whenever the bit dropped is 1. Only right shifts occur, so the
			// result stays within 16 bits; an empty buffer returns 0xFFFF.
			crc ^= buf[j] & 0xff;

			for (int i = 8; i != 0; i--)

			{

				if ((crc & 0x0001) != 0)

				{

					crc >>= 1;

					crc ^= 0xa001;

				}

				else
					crc >>= 1;
			}
		}

		return crc;
	}

	/**
	 * Limits input to 32 characters and clears the whole field as soon as any character is not a
	 * hex digit. Clearing triggers onTextChanged again with empty text, which passes and ends the
	 * check.
	 */
	public static void HexValidator(final TextView et) {
		et.setFilters(getFilter(32));
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence strg, int arg1, int arg2, int arg3) {
				List<String> hexValues = Arrays.asList("A", "a", "B", "b", "C", "c", "D", "d", "E", "e", "F", "f", "0", "1", "2",
						"3", "4", "5", "6", "7", "8", "9");
				for (int i = 0; i < strg.length(); i++) {
					String strkey = Character.toString(strg.charAt(i));
					boolean valid = hexValues.contains(strkey);
					if (false == valid) {
						et.setText("");
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// do nothing
			}
		});
	}

	/**
	 * Shows a prompt to enable location services when GPS is off on SDK versions above 21.
	 *
	 * @param cont activity context
	 */
	public static void locationServiceStatusCheck(Context cont) {
		// The context must be an Activity because of this cast.
		LocationManager manager = (LocationManager) ((Activity) cont).getSystemService(Context.LOCATION_SERVICE);

		int manufacturerSDKVersion = Build.VERSION.SDK_INT;
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manufacturerSDKVersion <= 21) {
			return;
		}
		buildAlertMessageNoGps(cont);
	}

	/**
	 * The dialog cannot be dismissed by tapping outside or back. Yes opens the location settings
	 * screen with request code 1000, the same code the Bluetooth prompt uses, so a result handler
	 * cannot tell the two apart by code alone. No cancels the dialog.
	 */
	private static void buildAlertMessageNoGps(final Context cont) {
		final String message = "Your location service seems to be disabled, might fail to scan devices.\n\n"
				+ "Android " + Build.VERSION.RELEASE + " devices need to turn on location service for scanning.\n\n"
				+ "do you want to enable it?";
		final AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setMessage(message).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
					@SuppressWarnings("unused") final int id) {
				((Activity) cont).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1000);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Parses with the Date(String) constructor and, if that throws, parses a fixed fallback
	 * instead. Returns zero-padded 12-hour time with AM or PM. Example: a time of 13:05 gives
	 * hour12 = (13 + 11) % 12 + 1 = 1, so "01:05 PM"; hour 0 gives "12:... AM".
	 */
	public static String getFormattedTimeString(String strTime) {
		Date date;
		try {
			date = new Date(strTime);
		} catch (Exception e) {
			strTime = "01/01/1970 05:30:00 AM";
			date = new Date(strTime);
		}

		String hour = "";
		String AMPM = "";
		String minute = "";
		// Hours run 12, 01 ... 11: noon is 12 PM and midnight 12 AM.
		int hour12 = (date.getHours() + 11) % 12 + 1;
		hour = String.valueOf(hour12).length() == 1 ? "0" + String.valueOf(hour12) : String.valueOf(hour12);
		// The AM/PM choice uses the 24-hour value, since hour12 alone cannot tell 1 AM from 1 PM.
		if (date.getHours() >= 12) {
			AMPM = "PM";
		} else {
			AMPM = "AM";
		}
		minute = (String.valueOf(date.getMinutes()).length()) == 1 ? "0" + String.valueOf(date.getMinutes()) : String.valueOf(date.getMinutes());
		return hour + ":" + minute + " " + AMPM;
	}

	/**
	 * Returns {hour, minute} of the parsed time in 24-hour form. There is no catch, so text Date
	 * cannot parse throws IllegalArgumentException to the caller.
	 */
	public static int[] getMinMaxValueForTimeValidation(String start) {

		Date mdate = new Date(start);

		int startHour = mdate.getHours();
		int startMinute = mdate.getMinutes();

		int[] time = new int[2];

		time[0] = startHour;

		time[1] = startMinute;

		return time;
	}

	/**
	 * Works like HexValidator, but the length limit comes from the caller instead of being fixed
	 * at 32.
	 */
	public static void CustomHexValidator(final TextView et, final int product_name_length) {
		et.setFilters(getFilter(product_name_length));
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence strg, int arg1, int arg2, int arg3) {
				List<String> hexValues = Arrays.asList("A", "a", "B", "b", "C", "c", "D", "d", "E", "e", "F", "f", "0", "1",
						"2", "3", "4", "5", "6", "7", "8", "9");
				for (int i = 0; i < strg.length(); i++) {
					String strkey = Character.toString(strg.charAt(i));
					boolean valid = hexValues.contains(strkey);
					if (false == valid) {
						et.setText("");
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// do nothing
			}
		});
	}
}
