/*
 * Reacts to any broadcast it is registered for by configuring logging, making sure smart device
 * types exist, and then starting or stopping UploadDataService from the saved preferences. The
 * service is started only when the user is logged in, run-as-service is enabled, Bluetooth is on
 * and BLE is supported, and the service is not already running. When the user is not logged in, or
 * run-as-service is off, a running service is stopped. initConfig seeds the database with five
 * default device types when it is empty and always hands the resulting list to SmartDevice.
 */
package com.melretia.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melretia.common.ConfigureLog4J;
import com.melretia.common.preferences;
import com.melretia.services.UploadDataService;
import com.lelibrary.androidlelibrary.model.SqLiteSmartDeviceTypeModel;

import coolerIoT.BluetoothUtils;
import coolerIoT.SmartDevice;

import java.util.ArrayList;
import java.util.List;

public class AppReceiver extends BroadcastReceiver {
	/**
	 * Created anew in each onReceive before checkBluetooth reads it.
	 */
	private BluetoothUtils mBluetoothUtils;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConfigureLog4J.configure(context);
			mBluetoothUtils = new BluetoothUtils(context);
			// Runs before the service decision, so SmartDevice already has its type list when the
			// service starts.
			initConfig(context);

			if (preferences.getIsLogin(context)) {
				if (preferences.getRunAsService(context)) {
					// If the user is logged in with run-as-service enabled but Bluetooth is off or
					// BLE is unsupported, neither branch acts and an already running service is
					// left alone.
					if (checkBluetooth() && !isServiceRunning(context.getApplicationContext(), UploadDataService.class.getName()))
						context.getApplicationContext().startService(new Intent(context.getApplicationContext(), UploadDataService.class));
				} else {
					if (isServiceRunning(context.getApplicationContext(), UploadDataService.class.getName()))
						context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), UploadDataService.class));
				}
			} else {
				if (isServiceRunning(context.getApplicationContext(), UploadDataService.class.getName()))
					context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), UploadDataService.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isServiceRunning(Context context, String serviceClassName) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and the match is made on the fully
		// qualified class name.
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkBluetooth() {
		boolean isBluetoothOn = mBluetoothUtils.isBluetoothOn();
		boolean isBLESupported = mBluetoothUtils.isBluetoothLeSupported();
		return (isBluetoothOn && isBLESupported);
	}

	/// Initializes configuration in case it doesn't exist
	public static void initConfig(Context context) {
		// Existing types read from the database decide whether defaults are needed.
		List<SqLiteSmartDeviceTypeModel> existingSmartDeviceTypesFromDatabase = new SqLiteSmartDeviceTypeModel().load(context, "");

		ArrayList<SqLiteSmartDeviceTypeModel> smartDeviceTypeModels = new ArrayList<SqLiteSmartDeviceTypeModel>();
		// Five default types are built only when the database has none.
		if (existingSmartDeviceTypesFromDatabase.size() == 0) {
			for (int i = 0; i < 5; i++) {
				SqLiteSmartDeviceTypeModel smartDeviceTypeModel = new SqLiteSmartDeviceTypeModel();

				switch (i) {
				case 0:
					// Each case fills one default type, and the five get distinct negative type
					// ids from -1 to -5; case 1 sets no Reference.
					smartDeviceTypeModel.Reference = "ST";
					smartDeviceTypeModel.Name = "SmartTrackV1";
					smartDeviceTypeModel.HwMajor = 2;
					smartDeviceTypeModel.HwMinor = 1;
					smartDeviceTypeModel.SerialNumberPrefix = "SBB-ST1021";
					smartDeviceTypeModel.HasGPS = false;
					smartDeviceTypeModel.HasVision = false;
					smartDeviceTypeModel.HasCabinetHealth = true;
					smartDeviceTypeModel.HasPowerSensor = false;
					smartDeviceTypeModel.LatestFirmware = 2.36f;
					smartDeviceTypeModel.FileName = "SBB-ST1021.2.36.hex";
					smartDeviceTypeModel.SmartDeviceTypeId = -1;
					break;

				case 1:
					smartDeviceTypeModel.Name = "Smart TagV3R3";
					smartDeviceTypeModel.HwMajor = 3;
					smartDeviceTypeModel.HwMinor = 3;
					smartDeviceTypeModel.SerialNumberPrefix = "SBB-ST2033";
					smartDeviceTypeModel.HasGPS = false;
					smartDeviceTypeModel.HasVision = false;
					smartDeviceTypeModel.HasCabinetHealth = true;
					smartDeviceTypeModel.HasPowerSensor = false;
					smartDeviceTypeModel.LatestFirmware = 2.43f;
					smartDeviceTypeModel.FileName = "SBB-ST2033.2.43.hex";
					smartDeviceTypeModel.SmartDeviceTypeId = -2;
					break;

				case 2:
					smartDeviceTypeModel.Reference = "SV";
					smartDeviceTypeModel.Name = "SmartVisionV2R1";
					smartDeviceTypeModel.HwMajor = 2;
					smartDeviceTypeModel.HwMinor = 1;
					smartDeviceTypeModel.SerialNumberPrefix = "SBB-SV1021";
					smartDeviceTypeModel.HasGPS = false;
					smartDeviceTypeModel.HasVision = true;
					smartDeviceTypeModel.HasCabinetHealth = true;
					smartDeviceTypeModel.HasPowerSensor = false;
					smartDeviceTypeModel.LatestFirmware = 1.45f;
					smartDeviceTypeModel.FileName = "SBB-SV1021.1.45.hex";
					smartDeviceTypeModel.SmartDeviceTypeId = -3;
					break;

				case 3:
					smartDeviceTypeModel.Reference = "SV";
					smartDeviceTypeModel.Name = "SmartVisionV5R1";
					smartDeviceTypeModel.HwMajor = 5;
					smartDeviceTypeModel.HwMinor = 1;
					smartDeviceTypeModel.SerialNumberPrefix = "SBB-SV1051";
					smartDeviceTypeModel.HasGPS = false;
					smartDeviceTypeModel.HasVision = true;
					smartDeviceTypeModel.HasCabinetHealth = true;
					smartDeviceTypeModel.HasPowerSensor = false;
					smartDeviceTypeModel.LatestFirmware = 1.61f;
					smartDeviceTypeModel.FileName = "SBB-SV1051.1.61.hex";
					smartDeviceTypeModel.SmartDeviceTypeId = -4;
					break;

				case 4:
					smartDeviceTypeModel.Reference = "SH";
					smartDeviceTypeModel.Name = "SmartHub";
					smartDeviceTypeModel.HwMajor = 1;
					smartDeviceTypeModel.HwMinor = 3;
					smartDeviceTypeModel.SerialNumberPrefix = "SBB-SH1013";
					smartDeviceTypeModel.HasGPS = true;
					smartDeviceTypeModel.HasVision = true;
					smartDeviceTypeModel.HasCabinetHealth = true;
					smartDeviceTypeModel.HasPowerSensor = true;
					smartDeviceTypeModel.LatestFirmware = 1.7f;
					smartDeviceTypeModel.FileName = "SBB-SH1013.1.70.hex";
					smartDeviceTypeModel.SmartDeviceTypeId = -5;
					break;
				}

				smartDeviceTypeModels.add(smartDeviceTypeModel);
			}
		} else {
			// When types already exist, a copy of the loaded list is used as is.
			smartDeviceTypeModels = new ArrayList<SqLiteSmartDeviceTypeModel>(existingSmartDeviceTypesFromDatabase);
		}

		// Only freshly built defaults are saved, each with id 0, and loaded rows are not written
		// back.
		if (existingSmartDeviceTypesFromDatabase.size() == 0)
			for (SqLiteSmartDeviceTypeModel smartDeviceTypeModel : smartDeviceTypeModels) {
				smartDeviceTypeModel.setId(0L);
				smartDeviceTypeModel.save(context);
			}

		// Runs on both paths, so SmartDevice receives either the stored types or the five defaults
		// as a new list.
		SmartDevice.setSmartDeviceTypeList(new ArrayList<SqLiteSmartDeviceTypeModel>(smartDeviceTypeModels));
	}
}
