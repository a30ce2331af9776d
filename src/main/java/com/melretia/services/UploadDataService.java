package com.melretia.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.bugfender.MyBugfender;
import android.support.v4.app.NotificationCompat;

import com.melretia.common.preferences;
import com.melretia.main.AppReceiver;
import com.melretia.main.Common;
import com.melretia.main.Constants;
import com.melretia.main.VirtualHubUpdateData;
import com.melretia.main.VirtualHubUpdateType;
import com.google.gson.Gson;
import com.jalnoria.main.R;
import com.lelibrary.androidlelibrary.BinaryReader;
import com.lelibrary.androidlelibrary.DeviceDataBinaryUploadTask;
import com.lelibrary.androidlelibrary.DeviceDataUploadTask;
import com.lelibrary.androidlelibrary.HttpTask;
import com.lelibrary.androidlelibrary.Utils;
import com.lelibrary.androidlelibrary.model.BLETagModel;
import com.lelibrary.androidlelibrary.model.CommandDataModel;
import com.lelibrary.androidlelibrary.model.LocalImageModel;
import com.lelibrary.androidlelibrary.model.SqLiteAssetModel;
import com.lelibrary.androidlelibrary.model.SqLiteDeviceAssetModel;
import com.lelibrary.androidlelibrary.model.SqLiteDeviceCommand;
import com.lelibrary.androidlelibrary.model.SqLiteDeviceData;
import com.lelibrary.androidlelibrary.model.SqLiteFactorySetupModel;
import com.lelibrary.androidlelibrary.model.SqLiteSmartDevicePingModel;
import com.lelibrary.androidlelibrary.model.SqLiteSmartDeviceTypeModel;
import com.lelibrary.androidlelibrary.model.UserGpsLocation;
import com.lelibrary.configuration.Commands;

import coolerIoT.BluetoothLeDeviceStore;
import coolerIoT.BluetoothLeScanner;
import coolerIoT.HarborCredentials;
import coolerIoT.BluetoothUtils;
import coolerIoT.ScanType;
import coolerIoT.ScannerCallback;
import coolerIoT.SmartDevice;
import coolerIoT.SmartDeviceCallback;
import coolerIoT.SmartDeviceManager;
import coolerIoT.SmartDeviceType;
import coolerIoT.SmartDeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

/**
 * Implements ScannerCallback for scan results and SmartDeviceCallback for connection, command,
 * data and image events from SmartDeviceManager; onBind returns null, so the service runs only
 * when started, and onStartCommand starts the cycle.
 */
public class UploadDataService extends Service implements ScannerCallback, SmartDeviceCallback {
    // region declaration

    public static final String CHANNEL_ID = "VH_NOTIFICATION";
    /**
     * The same id is passed to startForeground on every sendUpdate, so one ongoing notification is
     * replaced with the latest status line instead of new ones being added.
     */
    public static final int NOTIFICATION_ID = 1;

    public static final CharSequence VERBOSE_NOTIFICATION_CHANNEL_NAME =
            "VH Notification";
    /**
     * Read in sendUpdate when the notification channel is registered on Android 8.0 (API 26) and
     * later.
     */
    public static String VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION =
            "Shows notifications whenever work starts";

    private static final String TAG = UploadDataService.class.getName();
    /**
     * Static and assigned in onCreate; only getUserName is called through this instance, while
     * other settings are read through static preferences methods.
     */
    private static preferences sharedPref;
    /**
     * Position in validDevices of the device being handled. It is reset to 0 when the download
     * step starts, and it is advanced by the skip path, cancelConnection, onConnect and
     * executeWebCommands for beacons, and onDisconnect. Once it reaches validDevices.size(),
     * downloadDeviceData posts nextStep.
     */
    private int currentDeviceIndex = 0;
    /**
     * Replaced by the scanner's device list in onScanFinished. Its size decides whether the update
     * step only pings the server, and whether later continuous cycles skip the download and upload
     * steps.
     */
    private List<BluetoothLeDevice> scannedDevices = new ArrayList<>();
    /**
     * Rebuilt from scannedDevices by startDownloadDeviceData with only devices in RSSI range that
     * have a whitelist password. updateCommandStatus, saveDataInLocalDb, onImageDownload and
     * onCommandData look up the current device here by currentDeviceIndex.
     */
    private List<SmartDevice> validDevices = new ArrayList<>();
    /**
     * Refreshed by every step and by most device callbacks; startThread compares it with the clock
     * and forces the cycle back to idle when ten minutes pass with no activity.
     */
    private Calendar lastActivity = null;
    /**
     * Delay in milliseconds before cancelConnection gives up on a device; it is armed just before
     * connect and removed when the password validation reply arrives.
     */
    private int connectionTimeoutDuration = 20000;
    /**
     * The timeouts below are in milliseconds: 5000 for an image chunk and for event fetches, 2000
     * for erase and for remote commands, 1000 for the clock command.
     */
    private int imageDownloadTimeout = 1000 * 5;
    private int fetchDataTimeout = 1000 * 5;
    private int eraseDataTimeout = 1000 * 2;
    private int webCommandTimeout = 1000 * 2;
    private int defaultCommandTimeout = 1000;
    /**
     * 1000 * 60 * 2 = 120000 ms, set as the connection timeout of the HTTP upload tasks.
     */
    private int dataUploadTimeout = 1000 * 60 * 2;
    /**
     * Bound to the main looper in onCreate. Each Runnable of both state machines and each status
     * update is posted here, so their field changes happen on one thread in post order.
     */
    private Handler mHandler;
    /**
     * Set true by onStartCommand and false by onDestroy; nextStep, onDisconnect, onDeviceFound and
     * onScanFinished return early when it is false, which stops the cycle from advancing.
     */
    private Boolean running = false;
    private NotificationCompat.Builder mNotificationBuilder = null;
    /**
     * Badge number shown on the notification; incremented once per status line while notifications
     * are enabled, and reset to 0 once it passes 10000.
     */
    private int notificationCount = 0;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
    private final Logger logger = Logger.getLogger(UploadDataService.class);
    /**
     * Created in onCreate and again on each idle step, then closed and set to null by the
     * reschedule step, so each cycle works with a fresh manager.
     */
    private SmartDeviceManager connectionManager = null;
    private BluetoothLeScanner mScanner;
    private BluetoothUtils mBluetoothUtils;
    /**
     * Id of the command whose reply is awaited. onCommandData compares the reply's command value
     * with it to tell remote and configuration replies from the data-download chain, and
     * updateCommandStatus writes nothing while it is 0.
     */
    private int commandId = 0;
    /**
     * Server id of the remote command being run, or 0 for commands created locally; together with
     * commandId it decides whether a command timeout is logged as a failed remote command or ends
     * the connection.
     */
    private int smartDeviceCommandId = 0;
    /**
     * Local row id of the remote command being run, so updateCommandStatus saves the result onto
     * the same row.
     */
    private int deviceCommandId = 0;
    /**
     * Device being handled; its serial number prefixes each status line, and it is cleared between
     * devices so later lines carry no prefix.
     */
    private SmartDevice activeDevice = null;
    /**
     * Hub MAC read once in onCreate; its bytes open the binary upload bodies except the hub ping.
     */
    private String hubMacAddress = null;
    private byte[] hubMacAddressHex;
    /**
     * Status shown for a device when its work ends. Each stage first sets the outcome it would
     * have if it stopped there, such as ConnectionFailed before connecting, and a later success
     * overwrites it.
     */
    private FinalStatus finalStatus;
    /**
     * Commands for the current device with ExecutedAt = 0, loaded before connecting;
     * executeWebCommands consumes it from the head, and onDisconnect reloads it after queuing a
     * resume command.
     */
    private List<SqLiteDeviceCommand> remoteCommands = null;
    /**
     * Set by a DFU remote command; onDisconnect then starts a DFU scan instead of moving on, and
     * onDeviceFound stops scanning while it holds.
     */
    private boolean isInAutoDfu = false;
    private String version = null;
    /**
     * When true, each device in RSSI range is accepted without a whitelist match.
     */
    private boolean allowUnsecureSync = false;
    /**
     * Counts finished cycles in continuous mode and is reset to 0 otherwise; while it is above 0,
     * a scan that finds nothing sends the cycle straight to reschedule.
     */
    private int runCount = 0;
    /**
     * While true, the reschedule step waits two minutes before the next cycle, even in continuous
     * mode.
     */
    private boolean isDfuInProgress = false;
    /**
     * Server time in milliseconds that was within ten minutes of the local clock, or 0;
     * setDeviceTime writes the device clock only within 48 hours of it.
     */
    private long androidDeviceTimeVerifiedOn = 0;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Time in ms of the last hub ping; the update step uses it to limit pings when no device is
     * seen.
     */
    private long lastPingDataSaveTime = 0;
    /**
     * Unix seconds of the last ping save; SavePingData sets it before writing rows, so the ping
     * query in SaveLoadDeviceList selects only rows seen in the current pass.
     */
    private long lastScanTime = System.currentTimeMillis() / 1000;
    /**
     * isDeviceConfigurationRunning is true while the configuration reads run; it holds off
     * getDeviceData and makes a command timeout fall back to a data download.
     * isConfigurationChanged is set after the last remote command is sent, so that command's reply
     * starts those reads.
     */
    private boolean isDeviceConfigurationRunning = false;
    private boolean isConfigurationChanged = false;
    /**
     * Set when a stand-by or take-picture reply arrives; together with the latest values they feed
     * the two status rows saved when the configuration reads end, and are then reset.
     */
    private boolean standByCommandExecuted = false;
    private boolean takePictureCommandExecuted = false;
    private String latestStandByValue = "";
    private String latestTakePictureValue = "";
    /**
     * State of the STM firmware upload: the version reported on connect, the packet counter (0
     * means the header is next), the file being sent and the byte offset reached.
     */
    private float STMFirmwareNumber = 0;
    private int STMDfuPacketSequence = 0;
    private File STMDfuFile = null;
    private int STMOffsetPosition = 0;
    /**
     * Result of the last remote command that continued the queue; updateFinalStatus uses it to
     * turn a RemoteCommandExecutionFailed status into a success message, then clears it.
     */
    private boolean isRemoteCommandExecutedSuccessfully = false;
    /**
     * Scheduler and watchdog. It starts a cycle when the machine is idle or when lastActivity is
     * over ten minutes old, and otherwise checks again after the service frequency. Example: with
     * last activity at 12:00 and a check at 12:11, the 12:10 deadline has passed, so the cycle is
     * forced back to idle.
     */
    private Runnable startThread = new Runnable() {
        @Override
        public void run() {
            // Cloned so that adding ten minutes does not move lastActivity itself.
            Calendar now10 = (Calendar) lastActivity.clone();
            now10.add(Calendar.MINUTE, 10);

            if (currentStep == processStep.idle || now10.before(Calendar.getInstance())) {
                currentStep = processStep.idle;
                mHandler.post(executeCurrentStep);
            } else {
                // A cycle is still running and was recently active, so the check is posted again
                // instead of starting a second cycle.
                mHandler.postDelayed(startThread, getServiceFrequency());
            }
        }
    };
    /**
     * Shared by nextStep, executeCurrentStep and the completion callbacks, which check it to log
     * steps that finish out of order.
     */
    private processStep currentStep = processStep.idle;
    /**
     * Only chooses the following step; executeCurrentStep does the work. The order is idle,
     * scanDevices, updateDeviceList, downloadDeviceData, uploadDeviceData, uploadImages,
     * uploadFactorySetupData, uploadUserLocation when GPS is on, checkForUpdate, reschedule, then
     * idle again. Each step's completion posts this Runnable.
     */
    private Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            // After onDestroy, late completions land here and the cycle stops.
            if (!running) return;
            switch (currentStep) {
                case idle:
                    currentStep = processStep.scanDevices;
                    break;
                case scanDevices:
                    currentStep = processStep.updateDeviceList;
                    break;
                case updateDeviceList:
                    // Example: in continuous mode, the second cycle (runCount 1) with an empty
                    // scan goes to reschedule and skips every upload, while the first cycle
                    // (runCount 0) still uploads stored data with nothing scanned.
                    if (scannedDevices.size() == 0 && runCount > 0) {
                        currentStep = processStep.reschedule;
                    } else {
                        currentStep = processStep.downloadDeviceData;
                    }
                    break;

                case downloadDeviceData:
                    // Cleared so later status lines have no serial prefix.
                    activeDevice = null;
                    currentStep = processStep.uploadDeviceData;
                    break;

                case uploadDeviceData:
                    currentStep = processStep.uploadImages;
                    break;
                case uploadImages:
                    currentStep = processStep.uploadFactorySetupData;
                    break;
                case uploadFactorySetupData:
                    // The GPS upload step runs only while the GPS preference is on; otherwise the
                    // cycle goes on to checkForUpdate.
                    if (preferences.getUseGPSService(UploadDataService.this.getApplicationContext())) {
                        currentStep = processStep.uploadUserLocation;
                    } else {
                        currentStep = processStep.checkForUpdate;
                    }
                    break;

                case uploadUserLocation:
                    currentStep = processStep.checkForUpdate;
                    break;

                case checkForUpdate:
                    currentStep = processStep.reschedule;

                    // runCount grows only in continuous mode, so the empty-scan shortcut applies
                    // from the second continuous cycle on.
                    if (preferences.getRunContinuously(getApplicationContext())) {
                        runCount++;
                    } else {
                        runCount = 0;
                    }

                    break;

                case reschedule:
                    currentStep = processStep.idle;
                    break;
            }

            // Posted rather than called, so the transition returns before the step's work begins.
            mHandler.post(executeCurrentStep);
        }
    };
    private Runnable executeCurrentStep = new Runnable() {
        @Override
        public void run() {
            // Refreshed at every step so that startThread's ten-minute watchdog does not reset a
            // working cycle.
            lastActivity = Calendar.getInstance();
            sendUpdate("Moving to step: " + String.valueOf(currentStep));
            switch (currentStep) {
                case idle:
                    // Recreated because the reschedule step closes the manager and sets it to
                    // null.
                    connectionManager = new SmartDeviceManager(UploadDataService.this, UploadDataService.this);
                    mHandler.post(nextStep);
                    break;
                case scanDevices:
                    Common.clearVirtualHubList();
                    if (isBluetoothOn()) {
                        // Scans for 10000 ms; onScanFinished stores the device list and posts
                        // nextStep.
                        mScanner.scanLeDevice(10000, true, ScanType.SmartDevices);
                    } else {
                        sendUpdate("Skipping " + String.valueOf(currentStep) + ": Bluetooth not available");
                        mHandler.post(nextStep);
                    }
                    break;

                case updateDeviceList:
                    if (scannedDevices.size() == 0) {
                        // Nothing was found, so at most a hub ping is sent. In continuous mode a
                        // ping goes out when there was none yet or the last is over 1000 * 60 * 60
                        // ms old. Otherwise the step is skipped while the last ping is under 24
                        // hours old, and with no earlier ping or an older one a ping is sent. The
                        // ping's callbacks post nextStep.
                        if (preferences.getRunContinuously(getApplicationContext()) && (lastPingDataSaveTime == 0 || Math.abs(System.currentTimeMillis() - lastPingDataSaveTime) > 1000 * 60 * 60)) {
                            lastPingDataSaveTime = System.currentTimeMillis();
                            uploadVHPing();
                        } else if (lastPingDataSaveTime != 0 && Math.abs(System.currentTimeMillis() - lastPingDataSaveTime) < 1000 * 60 * 60 * 24) {
                            sendUpdate("Skipping " + String.valueOf(currentStep) + ": No device found in scanning.");
                            mHandler.post(nextStep);
                        } else {
                            lastPingDataSaveTime = System.currentTimeMillis();
                            uploadVHPing();
                        }
                    } else {
                        // Devices were found: SaveLoadDeviceList sends hub info and pings, and
                        // ParseDeviceList stores the reply before the step ends.
                        callSaveLoadDeviceList();
                    }
                    break;
                case downloadDeviceData:
                    if (isBluetoothOn()) {
                        // Restarts the device loop from the first valid device in each cycle.
                        currentDeviceIndex = 0;
                        startDownloadDeviceData();
                    } else {
                        sendUpdate("Skipping " + String.valueOf(currentStep) + ": Bluetooth not available");
                        mHandler.post(nextStep);
                    }
                    break;
                case uploadDeviceData:
                    callUploadDeviceData();
                    break;
                case uploadImages:
                    uploadImages();
                    break;
                case uploadFactorySetupData:
                    uploadFactorySetupData();
                    break;
                case uploadUserLocation:
                    // The current fix is stored first, without the listener's accuracy test, so
                    // the upload includes the latest position.
                    SaveUserLocation();
                    uploadUserLocation();
                    break;
                case checkForUpdate:
                    // No work is done here; the step passes straight on to reschedule.
                    mHandler.post(nextStep);
                    break;
                case reschedule:
                    // Closing here lets the idle step build a fresh manager for the next cycle.
                    if (connectionManager != null) {
                        connectionManager.close();
                        connectionManager = null;
                    }
                    // In continuous mode with Bluetooth on, currentStep stays reschedule, so
                    // nextStep moves to idle and a new cycle begins at once.
                    if (preferences.getRunContinuously(getApplicationContext()) && isBluetoothOn()) {
                        if (isDfuInProgress) {
                            // while a DFU is in progress the next cycle starts after 2 min
                            mHandler.postDelayed(startThread, 1000 * 60 * 2);
                        } else {
                            mHandler.post(nextStep);
                        }
                    } else {
                        // Otherwise the next cycle waits getServiceFrequency milliseconds.
                        currentStep = processStep.idle;
                        mHandler.postDelayed(startThread, getServiceFrequency());
                    }
                    sendUpdate("Waiting for next execution");
                    break;
            }
        }
    };

    /**
     * Index recorded when a connection is attempted; cancelConnection compares it with
     * currentDeviceIndex to log a timeout that belongs to an earlier device.
     */
    private Integer deviceIndex = 0;
    /**
     * Connection timeout for the current device. It shows the status set before connecting
     * (ConnectionFailed unless a later stage changed it) and moves on to the next device; the next
     * downloadDeviceData run closes the link if it is not disconnected.
     */
    private Runnable cancelConnection = new Runnable() {
        @Override
        public void run() {
            if (currentDeviceIndex != deviceIndex) {
                MyBugfender.Log.e(TAG, "Invalid cancel connection request");
            }
            sendUpdate("Device connection timed out");
            updateFinalStatus(activeDevice);
            activeDevice = null;
            currentDeviceIndex++;
            mHandler.post(downloadDeviceData);
        }
    };

    /**
     * Device loop. Each run handles validDevices at currentDeviceIndex by skipping it or
     * connecting with a timeout. The run for the next device is posted by the skip path,
     * cancelConnection, a beacon with no commands, or onDisconnect; once the index passes the end,
     * the step ends.
     */
    private Runnable downloadDeviceData = new Runnable() {
        @Override
        public void run() {
            try {
                // Closes any link left from the previous device before connecting to another.
                if (connectionManager.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
                    connectionManager.close();
                }
                if (validDevices.size() > currentDeviceIndex) {
                    lastActivity = Calendar.getInstance();
                    final SmartDevice device = validDevices.get(currentDeviceIndex);
                    activeDevice = device;
                    if (device != null) {
                        sendUpdate("Connecting");
                        deviceIndex = currentDeviceIndex;
                        finalStatus = FinalStatus.ConnectionFailed;
                        // Pending commands are matched on the MAC without colons, the same form
                        // onDisconnect uses when it queues a resume command.
                        remoteCommands = new SqLiteDeviceCommand().load(getApplicationContext(), "ExecutedAt = 0 and macAddress = ?", new String[]{device.getAddress().replace(":", "")});
                        // Nothing to do when no command is pending and the device advertises no
                        // health event, motion event or picture, so no connection is made.
                        if (remoteCommands.size() <= 0 && !device.getIsHealthEventAvailable() && !device.getIsMotionEventAvailable() && !device.getIsPictureAvailable()) {
                            finalStatus = FinalStatus.SkippedNoData;
                            sendUpdate("Skipping due to no relevant data");
                            updateFinalStatus(device);
                            currentDeviceIndex++;
                            mHandler.post(downloadDeviceData);
                        } else {
                            // The timeout is armed before connect; the password validation reply
                            // removes it, and so do disconnect and onDisconnect.
                            mHandler.postDelayed(cancelConnection, connectionTimeoutDuration);
                            connectionManager.connect(device);
                        }
                        return;
                    }
                }
                // Reached when every valid device has been handled.
                if (currentStep != processStep.downloadDeviceData) {
                    MyBugfender.Log.e(TAG, "Invalid step");
                }
                mHandler.post(nextStep);
            } catch (Exception e) {
                // An exception here is printed and nothing further is posted from this run.
                e.printStackTrace();
            }
        }
    };

    int imagePacketCount = 0;
    Boolean downloadingImages = true;

    /**
     * Receives fixes from the passive provider registered in onCreate.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Each fix is kept as the current location for pings and hub info, whatever its
            // accuracy.
            UploadDataService.this.location = location;
            // getAccuracy() is a radius in meters. Only fixes whose radius is 50 or less are
            // stored from here, and only with the GPS preference on.
            if (UploadDataService.this.location.getAccuracy() <= 50 && preferences.getUseGPSService(UploadDataService.this.getApplicationContext())) {
                SaveUserLocation();
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Null until the first fix; readers then use 0 for both coordinates.
     */
    private Location location;

    /**
     * Last command handed to the manager; onDisconnect checks it to save an event read that a
     * disconnect cut short.
     */
    private Commands mCurrentCommand = null;
    /**
     * Command timeout armed by executeCommand and by the progress callbacks. For a remote command
     * with both ids set, or during configuration reads, the failure is logged and the queue
     * continues, and a timed-out configuration read also abandons the remaining reads and starts
     * the data download. Any other command ends the device by disconnecting.
     */
    private Runnable cancelCommand = new Runnable() {
        @Override
        public void run() {
            sendUpdate(mCurrentCommand.toString() + ": Timed out");
            if ((smartDeviceCommandId > 0 && commandId > 0) || isDeviceConfigurationRunning) {
                // sendNextCommand true makes updateCommandStatus call executeWebCommands for the
                // next queued command.
                updateCommandStatus(null, 0, true, "FAIL : " + mCurrentCommand.toString() + ": Timed out");
                if (isDeviceConfigurationRunning) {
                    getDeviceData();
                    isDeviceConfigurationRunning = false;
                }
            } else {
                disconnect();
            }
        }
    };
    private processStepForDeviceConfiguration currentStepForDeviceConfiguration = processStepForDeviceConfiguration.start;
    private Runnable nextStepForDeviceConfiguration = new Runnable() {
        @Override
        public void run() {

            // Advances the configuration reads: start, eventCount, readConfigurationParameter,
            // readCameraSettings, then readCamera2Settings and readGyroscopeData for names
            // containing "SV", then readDeviceTime, and after it either the Eddystone reads or
            // idle. Each read's reply in onCommandData posts this Runnable again.
            switch (currentStepForDeviceConfiguration) {
                case start:
                    isDeviceConfigurationRunning = true;
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.eventCount;
                    break;
                case eventCount:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readConfigurationParameter;
                    break;
                case readConfigurationParameter:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readCameraSettings;
                    break;
                case readCameraSettings:
                    if (connectionManager.getDevice().getName().contains("SV")) {
                        currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readCamera2Settings;
                    } else {
                        currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readDeviceTime;
                    }
                    break;
                case readCamera2Settings:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readGyroscopeData;
                    break;
                case readGyroscopeData:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readDeviceTime;
                    break;
                case readDeviceTime:
                    // Minimum firmware per device type; types not listed keep 0.00.
                    float minimumFirmwareVersion = 0.00f;

                    if (connectionManager.getDevice().getDeviceType() == SmartDeviceType.SmartTag) {
                        minimumFirmwareVersion = 2.65f;
                    } else if (connectionManager.getDevice().getDeviceType() == SmartDeviceType.SmartVision) {
                        minimumFirmwareVersion = 1.77f;
                    } else if (connectionManager.getDevice().getDeviceType() == SmartDeviceType.SecondGenerationSmartTag) {
                        minimumFirmwareVersion = .01f;
                    }

                    // skipEddystoneReads is false only when the type is SmartBeacon. So the
                    // Eddystone reads run only for SmartBeacon, whose minimum stays 0.00 and is met
                    // by any firmware number of 0 or more.
                    boolean skipEddystoneReads = connectionManager.getDevice().getDeviceType() == SmartDeviceType.SmartBeacon && connectionManager.getDevice().getDeviceType() != SmartDeviceType.SecondGenerationSmartBeacon && connectionManager.getDevice().getDeviceType() != SmartDeviceType.ThirdPartyBeacon ? false : true;

                    if (connectionManager.getFirmwareNumber() >= minimumFirmwareVersion && !skipEddystoneReads) {
                        currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readGlobalTxPower;
                    } else {
                        currentStepForDeviceConfiguration = processStepForDeviceConfiguration.idle;
                    }
                    break;
                case readGlobalTxPower:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneFrameType;
                    break;
                case readEddystoneFrameType:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneIbeaconUUID;
                    break;
                case readEddystoneIbeaconUUID:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneIbeaconMajorMinor;
                    break;
                case readEddystoneIbeaconMajorMinor:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneIbeaconBrodcast;
                    break;
                case readEddystoneIbeaconBrodcast:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneUid;
                    break;
                case readEddystoneUid:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneUidBrodcast;
                    break;
                case readEddystoneUidBrodcast:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneUrl;
                    break;
                case readEddystoneUrl:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneUrlBrodcast;
                    break;
                case readEddystoneUrlBrodcast:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.readEddystoneTlmBrodcast;
                    break;
                case readEddystoneTlmBrodcast:
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.idle;
                    break;
            }

            // The configuration reads are done, so two status rows are saved, one for stand-by and
            // one for take-picture; Common.getStandByAndTakePictureStatusData builds each, with
            // its boolean argument picking stand-by (true) or take-picture (false).
            if (currentStepForDeviceConfiguration == processStepForDeviceConfiguration.idle) {
                // Drops a read that is still queued, since the sequence has ended.
                mHandler.removeCallbacks(executeCurrentStepForDeviceConfiguration);
                isDeviceConfigurationRunning = false;
                Gson gson = new Gson();
                SqLiteDeviceCommand standByStatusCommand = new SqLiteDeviceCommand();
                standByStatusCommand.setId(deviceCommandId);
                standByStatusCommand.setSmartDeviceCommandId(smartDeviceCommandId);
                standByStatusCommand.setIsSuccess(true);
                standByStatusCommand.setResult(gson.toJson(Common.getStandByAndTakePictureStatusData(connectionManager.getDevice(), true, standByCommandExecuted, latestStandByValue, takePictureCommandExecuted, latestTakePictureValue)));
                standByStatusCommand.setExecutedAt(Utils.getUnixTime());
                standByStatusCommand.setMacAddress(connectionManager.getDevice().getAddress());
                standByStatusCommand.setModifiedByUserId(0);
                standByStatusCommand.save(getApplicationContext());

                SqLiteDeviceCommand takePictureStatusCommand = new SqLiteDeviceCommand();
                takePictureStatusCommand.setId(deviceCommandId);
                takePictureStatusCommand.setSmartDeviceCommandId(smartDeviceCommandId);
                takePictureStatusCommand.setIsSuccess(true);
                takePictureStatusCommand.setResult(gson.toJson(Common.getStandByAndTakePictureStatusData(connectionManager.getDevice(), false, standByCommandExecuted, latestStandByValue, takePictureCommandExecuted, latestTakePictureValue)));
                takePictureStatusCommand.setExecutedAt(Utils.getUnixTime());
                takePictureStatusCommand.setMacAddress(connectionManager.getDevice().getAddress());
                takePictureStatusCommand.setModifiedByUserId(0);
                takePictureStatusCommand.save(getApplicationContext());
                // Cleared so the next device starts without values from this one.
                standByCommandExecuted = false;
                takePictureCommandExecuted = false;
                latestStandByValue = "";
                latestTakePictureValue = "";
                // The data download follows the configuration reads.
                getDeviceData();
            } else {
                mHandler.post(executeCurrentStepForDeviceConfiguration);
            }
        }
    };
    /**
     * Sends the read for the current configuration step. commandId is set first so onCommandData
     * recognises the reply and advances the sequence. A timeout of 0 arms no cancelCommand, so
     * among these reads only readGlobalTxPower, with 200 ms, can time out.
     */
    private Runnable executeCurrentStepForDeviceConfiguration = new Runnable() {
        @Override
        public void run() {
            // A fresh stream on each run, so each Eddystone read sends exactly its own two bytes.
            ByteArrayOutputStream commandStream = new ByteArrayOutputStream();

            switch (currentStepForDeviceConfiguration) {
                case eventCount:
                    commandId = Commands.EVENT_COUNT.getValue();
                    executeCommand(Commands.EVENT_COUNT, null, 0);
                    break;
                case readConfigurationParameter:
                    commandId = Commands.READ_CONFIGURATION_PARAMETER.getValue();
                    executeCommand(Commands.READ_CONFIGURATION_PARAMETER, null, 0);
                    break;
                case readCameraSettings:
                    commandId = Commands.READ_CAMERA_SETTING.getValue();
                    executeCommand(Commands.READ_CAMERA_SETTING, null, 0);
                    break;
                case readCamera2Settings:
                    commandId = Commands.READ_CAMERA2_SETTING.getValue();
                    executeCommand(Commands.READ_CAMERA2_SETTING, null, 0);
                    break;
                case readGyroscopeData:
                    commandId = Commands.READ_GYROSCOPE_DATA.getValue();
                    executeCommand(Commands.READ_GYROSCOPE_DATA, null, 0);
                    break;
                case readDeviceTime:
                    commandId = Commands.CURRENT_TIME.getValue();
                    executeCommand(Commands.CURRENT_TIME, null, 0);
                    break;
                case readGlobalTxPower:
                    commandId = Commands.READ_GLOBAL_TX_POWER.getValue();
                    executeCommand(Commands.READ_GLOBAL_TX_POWER, new byte[]{0x01, 0x01}, 200);
                    break;
                case readEddystoneFrameType:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x01);
                    commandStream.write(0x01);
                    byte[] command = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, command, 0);
                    break;
                case readEddystoneIbeaconUUID:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x02);
                    commandStream.write(0x01);
                    byte[] commandForUUID = commandStream.toByteArray();

                    // This read is sent 1000 * 2 = 2000 ms later, on top of executeCommand's own
                    // post.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executeCommand(Commands.READ_EDDYSTONE, commandForUUID, 0);
                        }
                    }, 1000 * 2);

                    break;
                case readEddystoneIbeaconMajorMinor:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x02);
                    commandStream.write(0x02);
                    byte[] commandForMajorMinor = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, commandForMajorMinor, 0);
                    break;
                case readEddystoneIbeaconBrodcast:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x02);
                    commandStream.write(0x03);
                    byte[] commandForIbeaconBroadcast = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, commandForIbeaconBroadcast, 0);
                    break;
                case readEddystoneUid:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x03);
                    commandStream.write(0x01);
                    byte[] commandForUid = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, commandForUid, 0);
                    break;
                case readEddystoneUidBrodcast:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x03);
                    commandStream.write(0x03);
                    byte[] commandForUidBroadcast = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, commandForUidBroadcast, 0);
                    break;
                case readEddystoneUrl:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x04);
                    commandStream.write(0x01);
                    byte[] commandForUrl = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, commandForUrl, 0);
                    break;
                case readEddystoneUrlBrodcast:

                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x04);
                    commandStream.write(0x03);
                    byte[] commandForUrlBroadcast = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, commandForUrlBroadcast, 0);
                    break;
                case readEddystoneTlmBrodcast:
                    commandId = Commands.READ_EDDYSTONE.getValue();
                    commandStream.write(0x05);
                    commandStream.write(0x03);
                    byte[] commandForTlmBroadcast = commandStream.toByteArray();
                    executeCommand(Commands.READ_EDDYSTONE, commandForTlmBroadcast, 0);
                    break;

            }


        }
    };

    /**
     * Declaration order is not the run order; nextStep fixes the order.
     */
    private enum processStep {
        idle,
        updateDeviceList,
        scanDevices,
        downloadDeviceData,
        uploadDeviceData,
        uploadImages,
        uploadFactorySetupData,
        uploadUserLocation,
        checkForUpdate,
        reschedule
    }

    /**
     * start is the entry state set in executeWebCommands; idle ends the sequence and triggers the
     * status rows and the data download.
     */
    private enum processStepForDeviceConfiguration {
        start,
        eventCount,
        readConfigurationParameter,
        readCameraSettings,
        readCamera2Settings,
        readGyroscopeData,
        readDeviceTime,
        readGlobalTxPower,
        readEddystoneFrameType,
        readEddystoneIbeaconUUID,
        readEddystoneIbeaconMajorMinor,
        readEddystoneIbeaconBrodcast,
        readEddystoneUid,
        readEddystoneUidBrodcast,
        readEddystoneUrl,
        readEddystoneUrlBrodcast,
        readEddystoneTlmBrodcast,


        idle
    }

    /**
     * Outcomes shown for a device by updateFinalStatus, which gives each a colour.
     */
    private enum FinalStatus {
        EraseDataFailed,
        DataDownloadedAndClockSet,
        RemoteCommandExecutionFailed,
        DataDownloaded,
        DataDownloadFailed,
        ConnectionFailed,
        SkippedDueToDistance,
        SkippedNoData,
        DataDownloadedImageFailed,
        ImageDownloadFailed
    }

    // endregion
    private int getServiceFrequency() {
        return preferences.getServiceFrequency(getApplicationContext()) * 60 * 1000;
    }

    /**
     * Builds the objects the later steps rely on: the handler must exist before the first
     * sendUpdate, and hubMacAddressHex before any upload. The cycle itself starts only in
     * onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("Application Version: 1.3.52" + ": onCreate()");
        AppReceiver.initConfig(this);

        // setup unhandled exceptions handler to log the exception
        final Thread.UncaughtExceptionHandler oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        // Logs any uncaught exception in the process, then passes it to the handler installed
        // before; with none, the process exits with status 2.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                        logger.error("Unhandled excpetion in UploadDataService", paramThrowable);

                        if (oldHandler != null) {
                            oldHandler.uncaughtException(paramThread, paramThrowable); //Delegates to the previous handler

                        } else {
                            System.exit(2);
                        }
                    }
                });
        sharedPref = new preferences();
        Common.harborCredentials = new HarborCredentials(sharedPref.getUserName(this));
        // The main looper, so posted steps and callbacks run on the main thread.
        mHandler = new Handler(getApplicationContext().getMainLooper());
        mBluetoothUtils = new BluetoothUtils(this);
        mScanner = new BluetoothLeScanner(this, mBluetoothUtils, getApplicationContext());
        connectionManager = new SmartDeviceManager(getApplicationContext(), this);
        lastActivity = Calendar.getInstance();
        currentStep = processStep.idle;
        getSystemService(Context.NOTIFICATION_SERVICE);
        hubMacAddress = Common.getVHMacAddress();
        // Derived once; the binary uploads that name the hub write these bytes first.
        hubMacAddressHex = Utils.hexToBytes(hubMacAddress);
        try {
            // versionName is sent with hub info and factory setup uploads; if the lookup fails it
            // stays null.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            MyBugfender.Log.e(TAG, "Version name not found");
        }

        sendUpdate("Service initialized");

        // Creating wakelock to run the service in sleeping mode
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but acquired only in onStartCommand; onDestroy and other start requests
        // release it and ignore release errors.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");


        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationManager.PASSIVE_PROVIDER;
        // Passive provider: updates come from fixes that other apps request, at least 5000 ms
        // apart and with no minimum distance.
        locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts the cycle only when the run-as-service preference is on and the cycle is not
        // already running. Any other start request, including one while it runs, takes the branch
        // that releases the wake lock.
        if (preferences.getRunAsService(getApplicationContext()) && !running) {
            // acquiring wakelock
            wakeLock.acquire();
            running = true;
            sendUpdate("Service scheduled");
            // Called directly: currentStep is idle here, so startThread posts executeCurrentStep
            // at once.
            startThread.run();
        } else {
            // releasing the wakelock
            try {
                wakeLock.release();
            } catch (Throwable th) {
                // ignoring this exception, probably wakeLock was already released
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed; onStartCommand
        // then decides again whether to run.
        return START_STICKY;
    }

    /**
     * Tear-down order matters: running is cleared before the scanner and the connection are
     * closed, so callbacks fired by closing them return early, and queued Runnables are then
     * removed from the handler.
     */
    @Override
    public void onDestroy() {
        try {
            logger.debug("Application Version: 1.3.52" + ": onDestroy()");

            // releasing the wakelock
            try {
                wakeLock.release();
            } catch (Throwable th) {
                // ignoring this exception, probably wakeLock was already released
            }
            running = false;
            if (mScanner != null) {
                mScanner.stopScan();
            }
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            if (connectionManager != null) {
                disconnect();
                connectionManager.close();
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            sendUpdate("Service stopped");
            stopForeground(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Writes the device clock only if server time was verified within 48 hours (1000 * 60 * 60 *
     * 48 = 172800000 ms); otherwise it ends the device at once with status
     * DataDownloadedAndClockSet. The SET_REAL_TIME_CLOCK reply in onCommandData disconnects.
     */
    private void setDeviceTime() {
        if (androidDeviceTimeVerifiedOn == 0 || System.currentTimeMillis() - androidDeviceTimeVerifiedOn >= 1000 * 60 * 60 * 48) {
            sendUpdate("Clock not set - time not verified");
            finalStatus = FinalStatus.DataDownloadedAndClockSet;
            disconnect();
            return;
        }
        // Stays the status unless the clock reply arrives.
        finalStatus = FinalStatus.EraseDataFailed;
        Calendar rightNow = Calendar.getInstance();
        // Zone plus daylight offset in minutes. Example: UTC+5:30 without DST gives 19800000 ms,
        // so offset is 330 = 0x014A and the bytes sent are 0x4A, 0x01; UTC-5 gives -300, sent as
        // 0xD4, 0xFE.
        int offsetInMilliseconds = (rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET));
        int offset = offsetInMilliseconds / 60000;
        ByteArrayOutputStream commandData = new ByteArrayOutputStream();
        try {
            commandData.write(SmartDeviceUtils.getCurrentTimeUtc());

            // adding time zone and daylight saving information for second generation smart tag
            if (activeDevice.getDeviceType() == SmartDeviceType.SecondGenerationSmartTag) {
                // Low byte first, after the UTC time bytes.
                byte timeZoneOffset[] = new byte[]{(byte) (offset & 0xFF),
                        (byte) ((offset >> 8) & 0xFF)};
                commandData.write(timeZoneOffset);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent even if building the payload threw, with whatever bytes were written.
        executeCommand(Commands.SET_REAL_TIME_CLOCK, commandData.toByteArray(), defaultCommandTimeout);
        sendUpdate("Setting clock");
    }

    /**
     * Ends the current device. Both timeouts are removed first so neither fires after the link is
     * gone. With no manager, onDisconnect(null) is called directly so the device loop still
     * advances.
     */
    private void disconnect() {
        try {
            mHandler.removeCallbacks(cancelCommand);
            mHandler.removeCallbacks(cancelConnection);
            sendUpdate("Disconnecting..");
            if (connectionManager != null) {
                connectionManager.disconnect();
            } else {
                onDisconnect(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Boolean isBluetoothOn() {
        // Requires both BLE support and the adapter being on.
        return mBluetoothUtils.isBluetoothLeSupported() &&
                mBluetoothUtils.isBluetoothOn();
    }

    /**
     * Each status line goes through here. The work is posted to mHandler, so lines from AsyncTask
     * threads and callbacks are applied on the main thread in order. Each line is logged, set as
     * the foreground notification text, added to the message list and written as hub and device
     * status.
     */
    private void sendUpdate(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // On API 26 and later the channel is registered again on each call, with sound and
                // vibration off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = VERBOSE_NOTIFICATION_CHANNEL_NAME;
                    String description = VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION;
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                    channel.setDescription(description);
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    channel.setVibrationPattern(null);

                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Register the channel with the system. You can't change the importance
                    // or other notification behaviors after this.

                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(channel);
                    }

                }

                try {
                    // Lines are prefixed with the active device's serial number, or with nothing.
                    String dataToLog = ((activeDevice == null) ? "" : activeDevice.getSerialNumber()) + ":" + text;
                    logger.debug("Application Version: 1.3.52" + ": " + dataToLog);
                    MyBugfender.Log.d(TAG, dataToLog);
                    if (mNotificationBuilder == null) {
                        mNotificationBuilder = new NotificationCompat.Builder(UploadDataService.this, CHANNEL_ID).setContentTitle("VirtualHub Service")
                                .setSmallIcon(R.drawable.ic_foreground);
                    }
                    Date now = Calendar.getInstance().getTime();
                    // With notifications disabled the notification only reads "Running......",
                    // while the line is still logged.
                    if (preferences.getEnableNotification(getApplicationContext())) {
                        mNotificationBuilder.setContentText(dateFormatter.format(now) + " " + dataToLog).setNumber(++notificationCount);
                    } else {
                        mNotificationBuilder.setContentText("Running......");
                    }
                    if (notificationCount > 10000) {
                        notificationCount = 0;
                    }
                    // Called for each line to keep the service in the foreground and to replace
                    // the notification text.
                    startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
                    Common.addToMessageList(TAG, now, dataToLog);
                    Common.updateVirtualHubStatus(dateFormatter.format(now) + " " + dataToLog);
                    if (activeDevice != null) {
                        updateVirtualHubStatus(activeDevice, text);
                    }
                    // An idle step resets the shared hub status after logging.
                    if (currentStep == processStep.idle) {
                        Common.resetVirtualHubStatus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted so the AsyncTask is created on the main thread, then run on the shared thread pool.
     */
    private void callSaveLoadDeviceList() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new SaveLoadDeviceList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"SaveLoadDeviceList"});
            }
        });
    }

    /**
     * Builds validDevices from the scan. A device is skipped when its RSSI is below the
     * preference, for example -90 against a limit of -80. Otherwise it is kept only if a stored
     * asset with a non-zero id matches its MAC, with or without colons, and has a non-empty
     * password, which is set on the device. Skipped devices get their status at once.
     */
    private void startDownloadDeviceData() {
        List<SqLiteAssetModel> assets = new SqLiteAssetModel().list(this);
        validDevices = new ArrayList<>();
        for (BluetoothLeDevice result : scannedDevices) {
            // Scanned entries are cast to SmartDevice; the scan was started with
            // ScanType.SmartDevices.
            SmartDevice device = (SmartDevice) result;
            if (device.getRssi() < preferences.getRSSIRange(UploadDataService.this)) {
                finalStatus = FinalStatus.SkippedDueToDistance;
                sendUpdate("Skipping due to distance");
                updateFinalStatus(device);
                continue;
            }
            if (allowUnsecureSync) {
                device.setPassword("<DEVICE_PASSWORD>");
                validDevices.add(device);
                continue;
            }
            for (int i = 0; i < assets.size(); i++) {
                SqLiteAssetModel asset = assets.get(i);
                if (asset.getId() == 0) {
                    continue;
                }
                if (asset.getMacAddress().equals(result.getAddress()) || asset.getMacAddress().equals(result.getAddress().replace(":", ""))) {
                    if (asset.getPassword() != null && asset.getPassword().length() > 0) {
                        device.setPassword(asset.getPassword());
                        validDevices.add(device);
                        // The first matching asset with a password wins.
                        break;
                    }
                }
            }
        }

        // Starts the device loop on the handler.
        mHandler.post(downloadDeviceData);
    }

    /**
     * True only when an active network is reported as connected; any exception counts as no
     * network.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = null;
            if (connectivityManager != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posted like callSaveLoadDeviceList, so the parse runs on the thread pool.
     */
    private void callParseDeviceList(final byte[] outputResponse) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new ParseDeviceList(outputResponse).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Parsing device list"});
            }
        });
    }

    /**
     * Stores the current fix as one record: latitude and longitude as doubles, then Unix time as
     * uint32, written with BinaryReader. No record is stored without a fix or when either
     * coordinate is exactly 0.
     */
    private void SaveUserLocation() {
        double longitude = (location == null) ? 0 : location.getLongitude();
        double latitude = (location == null) ? 0 : location.getLatitude();
        if (location != null && longitude != 0 && latitude != 0) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
            try {
                BinaryReader.writeDouble(binaryData, latitude);
                BinaryReader.writeDouble(binaryData, longitude);
                BinaryReader.writeUInt32(binaryData, Utils.getUnixTime());
                UserGpsLocation userGpsLocation = new UserGpsLocation();
                userGpsLocation.setData(binaryData.toByteArray());
                userGpsLocation.save(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the stored GPS records in one request: hub MAC bytes, the UserGpsLocation type byte,
     * then the records one after another. Records are deleted only on success; success, failure
     * and errors each post nextStep.
     */
    private void uploadUserLocation() {
        if (isNetworkAvailable()) {
            try {
                final List<UserGpsLocation> userLocationList = new UserGpsLocation().list(getApplicationContext());
                if (userLocationList.size() > 0) {
                    HttpTask task = new HttpTask(Common.harborCredentials, new DeviceDataBinaryUploadTask(this) {
                        @Override
                        protected void onSuccess(byte[] output) {

                            try {
                                sendUpdate("Deleting location data");
                                for (UserGpsLocation userLocation : userLocationList) {
                                    userLocation.delete(UploadDataService.this.getApplicationContext());
                                }
                            } catch (Exception e) {
                                logger.error(e);
                            }
                            mHandler.post(nextStep);
                        }

                        @Override
                        protected void onFailure(Exception error) {
                            logger.error(error);
                            MyBugfender.Log.e(TAG, "Upload user location data failed" + error.toString());
                            sendUpdate("Upload user location data failed");
                            if (currentStep != processStep.uploadUserLocation) {
                                MyBugfender.Log.e(TAG, "Invalid step");
                            }
                            mHandler.post(nextStep);
                        }
                    });
                    task.setConnectionTimeout(dataUploadTimeout);
                    ByteArrayOutputStream toUpload = new ByteArrayOutputStream();
                    toUpload.write(hubMacAddressHex);
                    if (userLocationList.size() > 0) {
                        toUpload.write(HarborRequestTypes.UserGpsLocation);
                        for (UserGpsLocation userLocation : userLocationList) {
                            toUpload.write(userLocation.getData());
                        }
                    }

                    task.executeFromThreadPool(Utils.getBaseURL() + "Controllers/DataUpload2.ashx", toUpload.toByteArray(), "application/octet-stream");
                    // Marks activity so the watchdog does not fire while the upload runs.
                    lastActivity = Calendar.getInstance();
                    return;
                }
            } catch (Exception e) {
                logger.error(e);
                MyBugfender.Log.e(TAG, "Error uploading user location data" + e.toString());
                sendUpdate("Error uploading user location data " + e.toString());
            }
            if (currentStep != processStep.uploadUserLocation) {
                MyBugfender.Log.e(TAG, "Invalid step");
            }
            mHandler.post(nextStep);
        } else {
            sendUpdate("Skipping " + String.valueOf(currentStep) + ": Internet not available");
            mHandler.post(nextStep);
        }
    }

    /**
     * Upserts one ping row per scanned device, keyed by MAC: an existing row is updated, otherwise
     * a new one is made. RSSI is stored negated, so -70 becomes 70, and the first-seen timestamp
     * is converted from ms to seconds. Data is an empty byte array because toUpload is never
     * written.
     */
    private void SavePingData() {
        // Set before the rows are written, so their LastSeen is not below it.
        lastScanTime = System.currentTimeMillis() / 1000;
        double longitude = (location == null) ? 0 : location.getLongitude();
        double latitude = (location == null) ? 0 : location.getLatitude();
        for (BluetoothLeDevice result : scannedDevices) {
            ByteArrayOutputStream toUpload = new ByteArrayOutputStream();
            SmartDevice device = (SmartDevice) result;
            String macAddress = device.getAddress();
            SqLiteSmartDevicePingModel ping = new SqLiteSmartDevicePingModel();
            List<SqLiteSmartDevicePingModel> pingList = new SqLiteSmartDevicePingModel().load(getApplicationContext(), "DeviceMacAddress = ?", new String[]{macAddress});
            if (pingList.size() > 0) {
                ping = pingList.get(0);
            }

            ping.setRSSI(-device.getRssi());
            ping.setAdvertisementInfo(device.getAdvertisementInfo());
            ping.setFirstSeen(device.getFirstTimestamp() / 1000);
            ping.setLastSeen(System.currentTimeMillis() / 1000);
            ping.setData(toUpload.toByteArray());
            ping.setLatitude(latitude);
            ping.setLongitude(longitude);
            ping.setDeviceMacAddress(macAddress);
            ping.save(this);

        }
    }

    /**
     * Same pattern as the other AsyncTask launchers: created on the main thread, run on the pool.
     */
    private void callUploadDeviceData() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new UploadDeviceData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"uploadDeviceData"});
            }
        });
    }

    /**
     * Sends the factory setup rows as JSON in one form post with the hub MAC and version. On a
     * success answer the rows are deleted and the method runs again, so it repeats until the table
     * is empty; an empty table, a failure or an error posts nextStep.
     */
    private void uploadFactorySetupData() {
        if (isNetworkAvailable()) {
            try {
                final List<SqLiteFactorySetupModel> list = new SqLiteFactorySetupModel().list(this);
                if (list != null && list.size() != 0) {
                    final Context context = this;
                    HttpTask task = new HttpTask(Common.harborCredentials, new DeviceDataUploadTask(this) {
                        @Override
                        protected void onSuccess(JSONObject output) {

                            try {
                                // The JSON answer must hold success true; otherwise the rows stay.
                                if (output.getBoolean("success")) {
                                    sendUpdate("Deleting Factory Setup data");
                                    for (SqLiteFactorySetupModel deviceData : list) {
                                        deviceData.delete(context);
                                    }
                                    uploadFactorySetupData();
                                    return;
                                }
                            } catch (Exception e) {
                                logger.error(e);
                            }
                            // A refused or unreadable answer ends the step as a failed request
                            // does; the rows stay for the next cycle.
                            mHandler.post(nextStep);

                        }

                        @Override
                        protected void onFailure(Exception error) {
                            logger.error(error);
                            MyBugfender.Log.e(TAG, "Upload data failed" + error.toString());
                            sendUpdate("Upload data failed");
                            if (currentStep != processStep.uploadFactorySetupData) {
                                MyBugfender.Log.e(TAG, "Invalid step");
                            }
                            mHandler.post(nextStep);
                        }
                    });
                    task.setConnectionTimeout(dataUploadTimeout);
                    sendUpdate("Uploading Factory Setup Data " + list.get(0).getId());
                    List<NameValuePair> toUpload = new ArrayList<>();
                    toUpload.add(new BasicNameValuePair("macAddress", hubMacAddress));
                    toUpload.add(new BasicNameValuePair("FactorySetupData", new Gson().toJson(list)));
                    if (version != null) {
                        toUpload.add(new BasicNameValuePair("version", version));
                    }

                    task.executeFromThreadPool(Utils.getBaseURL() + "Controllers/DeviceRawData.ashx", toUpload, "uploadFactorySetupData");
                    lastActivity = Calendar.getInstance();
                    return;
                } else {
                    mHandler.post(nextStep);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendUpdate("Upload FactorySetupData failed");
                if (currentStep != processStep.uploadFactorySetupData) {
                    MyBugfender.Log.e(TAG, "Invalid step");
                }
                mHandler.post(nextStep);
                return;
            }
        } else {
            sendUpdate("Skipping " + String.valueOf(currentStep) + ": Internet not available");
            mHandler.post(nextStep);
        }
    }

    /**
     * Uploads stored images one per request: hub MAC, the Image type byte, then the JPEG bytes.
     * Success deletes that image and calls this method again, so the step ends when none are left,
     * on a failure, or without network.
     */
    private void uploadImages() {
        if (isNetworkAvailable()) {
            sendUpdate("Uploading images");

            final List<LocalImageModel> imageList = new LocalImageModel().list(this, 1);

            if (imageList != null && imageList.size() > 0) {
                // Only the first listed image is sent in each request.
                final LocalImageModel imageInfo = imageList.get(0);
                final Context context = this;
                HttpTask task = new HttpTask(Common.harborCredentials, new DeviceDataBinaryUploadTask(this) {

                    @Override
                    protected void onSuccess(byte[] output) {

                        try {
                            sendUpdate("Image uploaded");
                            imageInfo.delete(context);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // The recursion goes on until no image remains.
                        uploadImages();
                    }

                    @Override
                    protected void onFailure(Exception error) {
                        logger.error(error);
                        sendUpdate("Upload Image failed");
                        if (currentStep != processStep.uploadImages) {
                            MyBugfender.Log.e(TAG, "Invalid step");
                        }
                        mHandler.post(nextStep);
                    }
                });
                task.setConnectionTimeout(dataUploadTimeout);

                String url = Utils.getBaseURL() + "Controllers/DataUpload2.ashx";
                try {
                    ByteArrayOutputStream imageData = new ByteArrayOutputStream();
                    imageData.write(hubMacAddressHex);
                    imageData.write(HarborRequestTypes.Image);
                    imageData.write(imageInfo.getImage());
                    task.executeFromThreadPool(url, imageData.toByteArray(), "image/jpeg");
                } catch (Exception e) {
                    logger.error("Error sending image data", e);
                    sendUpdate("Error sending image. Skipping");
                    mHandler.post(nextStep);
                }
                return;
            }
        }
        if (currentStep != processStep.uploadImages) {
            MyBugfender.Log.e(TAG, "Invalid step");
        }
        mHandler.post(nextStep);
        return;
    }

    /**
     * Reports the hub to the server when no device was seen; the body holds just the
     * SmartDevicePing type byte. In this class it is called from the updateDeviceList step, and
     * success and failure both post nextStep.
     */
    public void uploadVHPing() {
        ByteArrayOutputStream toUpload = new ByteArrayOutputStream();
        try {
            toUpload.write(HarborRequestTypes.SmartDevicePing);
            HttpTask task = new HttpTask(Common.harborCredentials, new DeviceDataBinaryUploadTask(this) {

                @Override
                protected void onSuccess(byte[] output) {
                    mHandler.post(nextStep);
                }

                @Override
                protected void onFailure(Exception error) {
                    logger.error(error);
                    MyBugfender.Log.e(TAG, "Could not save VH ping data" + error.toString());
                    sendUpdate("Could not save VH ping data");
                    if (currentStep != processStep.updateDeviceList) {
                        MyBugfender.Log.e(TAG, "Invalid step");
                    }
                    mHandler.post(nextStep);
                }
            });

            sendUpdate("Uploading VH ping");
            task.executeFromThreadPool(Utils.getBaseURL() + "Controllers/DataUpload2.ashx", toUpload.toByteArray(), "application/octet-stream");
        } catch (Exception e) {
            logger.error(e);
            MyBugfender.Log.e(TAG, "Could Not Uploading VH ping" + e.toString());
            if (currentStep != processStep.updateDeviceList) {
                MyBugfender.Log.e(TAG, "Invalid step");
            }
            mHandler.post(nextStep);
        }

    }

    /**
     * Numeric codes 1 to 6 for command data types; getCommandDataType returns the code.
     */
    public enum CommandDataType {
        Byte(1),
        Short(2),
        DateTime(3),
        Integer(4),
        String(5),
        Float(6);

        private final int dataTypeCode;

        CommandDataType(int dataTypeCode) {
            this.dataTypeCode = dataTypeCode;
        }

        public int getCommandDataType() {
            return dataTypeCode;
        }
    }

    /**
     * Requests picture data with a 5 s timeout; chunks arrive in onImageDownload, which also
     * refreshes that timeout.
     */
    public void downloadImage() {
        downloadingImages = true;
        executeCommand(Commands.READ_IMAGE_DATA, null, imageDownloadTimeout);
    }

    @Override
    public void onUpdate(String text) {
        sendUpdate(text);
    }

    /**
     * First callback for a connected device. The firmware is stored on the device's ping row if
     * one exists. Pending remote commands run first; with none, beacons are skipped without a
     * download, and other types start the data download unless configuration reads are running.
     */
    @Override
    public void onConnect(SmartDevice device) {
        activeDevice = device;
        float firmwareNumber = connectionManager.getFirmwareNumber();
        STMFirmwareNumber = connectionManager.getSTMFirmwareNumber();
        sendUpdate("Connected. Firmware:" + firmwareNumber);
        String address = device.getAddress();
        List<SqLiteSmartDevicePingModel> pingList = new SqLiteSmartDevicePingModel().load(getApplicationContext(), "DeviceMacAddress = ?", new String[]{address});
        if (pingList.size() > 0) {
            SqLiteSmartDevicePingModel ping = pingList.get(0);
            ping.setFirmwareVersion(firmwareNumber);
            ping.save(this);
        }
        if (remoteCommands.size() > 0) {
            // Stays the status unless a later stage, such as a data download, overwrites it.
            finalStatus = FinalStatus.RemoteCommandExecutionFailed;
            executeWebCommands();
        } else {
            if (activeDevice.getDeviceType() == SmartDeviceType.SmartBeacon || activeDevice.getDeviceType() == SmartDeviceType.SecondGenerationSmartBeacon || activeDevice.getDeviceType() == SmartDeviceType.ThirdPartyBeacon) {
                // The beacon is not disconnected here; the next downloadDeviceData run closes the
                // link.
                currentDeviceIndex++;
                mHandler.post(downloadDeviceData);
            } else {
                finalStatus = FinalStatus.DataDownloadFailed;
                if (!isDeviceConfigurationRunning) {
                    getDeviceData();
                }
            }
        }
    }

    /**
     * Starts reading data from the connected device: a waiting picture is fetched first, and the
     * image flow then reads events. With no connected device, currentStep is set to
     * downloadDeviceData so that nextStep moves on to uploadDeviceData.
     */
    public void getDeviceData() {
        SmartDevice connectedDevice = connectionManager.getDevice();
        if (connectedDevice == null) {
            currentStep = processStep.downloadDeviceData;
            mHandler.post(nextStep);
            return;
        }

        if (connectedDevice.getIsPictureAvailable()) {
            finalStatus = FinalStatus.ImageDownloadFailed;
            downloadImage();
        } else {
            finalStatus = FinalStatus.DataDownloadFailed;
            executeCommand(Commands.READ_AVAILABLE_UNREAD_EVENT, null, fetchDataTimeout);
        }
    }

    /**
     * Runs the head of remoteCommands. The first byte selects the command and the rest is its
     * payload, and a command whose sequence number the device already holds is logged as done
     * without being sent. Each reply or timeout reaches updateCommandStatus, which calls this
     * again until the queue is empty; then the data download or beacon skip follows.
     */
    public void executeWebCommands() {
        if (connectionManager == null) {
            // With no manager the device loop cannot go on, so the cycle moves on to the uploads.
            currentStep = processStep.downloadDeviceData;
            mHandler.post(nextStep);
            return;
        }

        if (remoteCommands.size() > 0) {

            SqLiteDeviceCommand command = remoteCommands.get(0);

            sendUpdate("Identifying command");
            byte[] commandBytes = command.getCommandBytes();

            int rawCommandId = commandBytes[0];
            // The first byte is read as unsigned except for -1: 0xC8 becomes 200, while 0xFF stays
            // -1.
            commandId = rawCommandId != -1 ? rawCommandId & 0xff : rawCommandId;

            if (commandBytes.length > 1) {
                // The id byte is removed; a one-byte command keeps that byte as its payload.
                commandBytes = Arrays.copyOfRange(commandBytes, 1, commandBytes.length);
            }

            Commands commandToExecute = null;

            int count = Commands.values().length;
            for (int i = 0; i < count; i++) {
                Commands thisCommand = Commands.values()[i];
                if (thisCommand.getValue() == commandId) {
                    if (connectionManager.isReady()) {
                        commandToExecute = thisCommand;
                        break;
                    }
                }
            }

            // Both ids are saved before any exit, so the status row is written to the right
            // command.
            deviceCommandId = (int) command.getId();
            smartDeviceCommandId = command.getSmartDeviceCommandId();
            int commandBytesLength = commandBytes.length;
            if (commandBytesLength >= 4) {
                // the last three bytes carry the command sequence number
                int currentSequence = ((commandBytes[(commandBytesLength - 3)] & 0xFF) | ((commandBytes[(commandBytesLength - 2)] & 0xFF) << 8) | (commandBytes[(commandBytesLength - 1)] & 0x0F) << 16);
                // The command leaves the queue before it runs, so the next call to this method
                // handles the next one.
                remoteCommands.remove(0);
                // A sequence at or below the device's current one is logged as success, and the
                // queue continues.
                if (currentSequence <= connectionManager.getCurrentCommandSequence()) {
                    updateCommandStatus(null, 1, true, "Success : current command sequnce number " + currentSequence + " is less than or equal to sequence set on the device " + connectionManager.getCurrentCommandSequence());
                    return;
                }
            } else {
                remoteCommands.remove(0);
            }

            // An id that matches no command, or a manager that is not ready, fails the command and
            // the queue goes on.
            if (commandToExecute == null) {
                updateCommandStatus(null, 0, true, "Fail: Unknown command " + commandId);
                return;
            }

            if (commandToExecute == Commands.MODIFY_LAST_READ_EVENT_INDEX) {
                sendUpdate("Modifying last read event index");
                // Two payload bytes, high byte first; for example 0x01, 0x2C give 300.
                int value = ((commandBytes[0] & 0xff) << 8) | (commandBytes[1] & 0xff);
                if (value < 0) {
                    int calculatedEventindex = connectionManager.getCurrentEventIndex() + value;
                    int lastReadEventIndex = connectionManager.getLastReadEventIndex();
                    if (calculatedEventindex <= connectionManager.getLastReadEventIndex()) {
                        updateCommandStatus(null, 1, true, "Success : Dynamic Last Read Event Index " + calculatedEventindex + " is less than current Last Read Event Index " + lastReadEventIndex);
                        return;
                    }
                    commandBytes = new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff)};
                }
            }

            sendUpdate("Preparing data");

            // No command is sent for DFU; the flags make onDisconnect start a DFU scan and the
            // reschedule step wait two minutes.
            if (commandToExecute == Commands.DFU) {
                isInAutoDfu = true;
                isDfuInProgress = true;
                return;
            } else if (commandToExecute == Commands.STM_DFU) {
                // The device type row is found by the first ten characters of the device name. The
                // upload runs when its latest STM version differs from the one reported on connect
                // and the file exists under BASE_FOLDER with a .bin suffix.
                SqLiteSmartDeviceTypeModel smartDeviceType = new SqLiteSmartDeviceTypeModel().load(this, " SerialNumberPrefix = ?", new String[]{connectionManager.getDevice().getName().substring(0, 10)}).get(0);
                float latestStmFirmwareNumber = smartDeviceType.getLatestSTMFirmware();
                if (latestStmFirmwareNumber != STMFirmwareNumber) {
                    String fileName = Utils.GetModifiedHexFileName(connectionManager.getHardwareRevisionInfo().getSTMFileName(), false);
                    String fullFilePath = Constants.BASE_FOLDER.toString() + "/" + fileName + ".bin";
                    STMDfuFile = new File(fullFilePath);
                    if (STMDfuFile.exists()) {
                        STMDfuPacketSequence = 0;
                        // With the packet counter at 0, the device's reply leads
                        // StartStmDfuProcess to send the header first.
                        executeCommand(Commands.STM_DFU, null, Common.stmDfuCommandTimeout);
                        return;
                    } else {
                        // The missing-file and up-to-date cases both continue the queue through
                        // updateCommandStatus.
                        sendUpdate("Firmware file missing");
                        updateCommandStatus(null, 0, true, "Fail: Firmware file missing");
                    }
                } else {
                    sendUpdate("Device already have updated STM");
                    updateCommandStatus(null, 1, true, "Success: Device already have updated STM");
                }
            } else {
                sendUpdate("Executing command:" + commandToExecute.toString().replace("_", " "));
                executeCommand(commandToExecute, commandBytes, webCommandTimeout);
                if (commandToExecute == Commands.SET_STANDBY_MODE) {
                    // A first payload byte of 1 means true. onCommandData keeps this value when
                    // the reply reports status 1, and otherwise replaces it with the device's
                    // current state.
                    latestStandByValue = commandBytes[0] == 1 ? "true" : "false";
                }
                if (commandToExecute == Commands.ENABLE_TAKE_PICTURE) {
                    latestTakePictureValue = commandBytes[0] == 1 ? "true" : "false";
                }
                // After the last queued command is sent, configuration reads are armed; that
                // command's reply sees isConfigurationChanged and starts them after 400 ms.
                if (remoteCommands.size() == 0) {
                    currentStepForDeviceConfiguration = processStepForDeviceConfiguration.start;
                    isDeviceConfigurationRunning = true;
                    isConfigurationChanged = true;
                }
            }
        } else {
            // The queue is empty: beacons move on to the next device, and other types start the
            // data download unless configuration reads are running.
            if (activeDevice.getDeviceType() == SmartDeviceType.SmartBeacon || activeDevice.getDeviceType() == SmartDeviceType.SecondGenerationSmartBeacon || activeDevice.getDeviceType() == SmartDeviceType.ThirdPartyBeacon) {
                currentDeviceIndex++;
                mHandler.post(downloadDeviceData);
            } else {
                if (!isDeviceConfigurationRunning) {
                    getDeviceData();
                }
            }
        }
    }

    @Override
    public void onConnectStateChange(SmartDevice device, String text, Boolean progress) {
        sendUpdate(text);
    }

    /**
     * Continuation after a link closes, whether from disconnect, a device reset or a drop.
     * Timeouts are removed, nothing more happens after shutdown, and DFU starts a DFU scan. A cut
     * event read is saved and retried; otherwise the loop moves to the next device during the
     * download step.
     */
    @Override
    public void onDisconnect(SmartDevice device) {
        try {
            mHandler.removeCallbacks(cancelConnection);
            mHandler.removeCallbacks(cancelCommand);
            if (device != null) {
                sendUpdate("Disconnected");
            }
            activeDevice = null;
            if (running == false) {
                return;
            }
            if (isInAutoDfu) {
                mScanner.scanLeDevice(-1, true, ScanType.DfuDevices);
                return;
            }
            if (connectionManager != null) {
                connectionManager.close();
            }

            // If the link dropped during READ_AVAILABLE_UNREAD_EVENT with records received, they
            // are saved and a MODIFY_LAST_READ_EVENT_INDEX command is queued, so the device is
            // retried from that index.
            if (mCurrentCommand == Commands.READ_AVAILABLE_UNREAD_EVENT) {
                SmartDeviceManager.CommandData commandData = connectionManager.getLastCommandData();

                if (commandData != null && commandData.getDataList().size() > 0) {
                    int totalCount = commandData.getTotalCount();
                    ArrayList<BLETagModel> dataList = commandData.getDataList();
                    int lastReadIndex = dataList.get(dataList.size() - 1).getId();
                    // Example: total 500, 200 received and last id 350 give (500 - 200 + 350) %
                    // 0xFFFF = 650, so 350 is kept. With last id 65400 the sum 65700 wraps to 165,
                    // which is below 65400, so the index becomes 0.
                    int nextIndex = (totalCount - dataList.size() + lastReadIndex) % 0xFFFF;

                    if (nextIndex < lastReadIndex) {
                        lastReadIndex = 0;
                    }

                    saveDataInLocalDb(dataList, commandData.getRawData());

                    int value = Commands.MODIFY_LAST_READ_EVENT_INDEX.getValue();
                    // Layout: command id, index low byte, index high byte, then three zero
                    // sequence bytes.
                    byte[] commandBytes = new byte[]{
                            (byte) value,
                            (byte) (lastReadIndex & 0xff),
                            (byte) ((lastReadIndex >> 8) & 0xff),
                            (byte) 0, // command sequence hash
                            (byte) 0, // command sequence hash
                            (byte) 0, // command sequence hash
                    };
                    String macAddress = device.getAddress().replace(":", "");

                    SqLiteDeviceCommand deviceCommand = new SqLiteDeviceCommand();
                    // Removes an earlier local command of the same type for this MAC, so only one
                    // resume command is pending.
                    deviceCommand.delete(this, "MacAddress = ? AND SmartDeviceCommandId = 0 AND SmartDeviceTypeCommandId = ?", new String[]{macAddress, Integer.toString(value)});
                    deviceCommand.setMacAddress(macAddress);
                    deviceCommand.setSmartDeviceTypeCommandId(value);
                    deviceCommand.setCommandBytes(commandBytes);
                    deviceCommand.save(this);

                    // Reloaded so the retry's onConnect runs the new command.
                    remoteCommands = new SqLiteDeviceCommand().load(getApplicationContext(), "ExecutedAt = 0 and macAddress = ?", new String[]{macAddress});

                    // currentDeviceIndex is not advanced, so the same device is connected again.
                    mHandler.postDelayed(downloadDeviceData, 0);
                    return;
                }
            }

            // Outside the download step the index is left alone.
            if (currentStep == processStep.downloadDeviceData) {
                currentDeviceIndex++;
                mHandler.post(downloadDeviceData);

            }
            // Shown for the device just closed; device is null when disconnect ran without a
            // manager.
            updateFinalStatus(device);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a command on the next handler turn, after the current callback returns. The previous
     * cancelCommand is removed; a timeout above 0 arms a new one and 0 arms none. The per-command
     * log line is skipped while STM packets are being sent.
     */
    private void executeCommand(final Commands command, final byte[] data, final Integer timeout) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurrentCommand = command;
                mHandler.removeCallbacks(cancelCommand);
                if (timeout > 0) {
                    mHandler.postDelayed(cancelCommand, timeout);
                }
                String commandName = command.toString().replace("_", " ");
                if (STMDfuPacketSequence == 0) {
                    sendUpdate("Executing command:" + commandName + "-" + smartDeviceCommandId);
                }
                connectionManager.sendCommand(command, data);
            }
        }, 0);


    }

    /**
     * Saves a command result row for the current device and resets the three ids. Nothing is
     * written, and the queue is not continued, when there is no current valid device or commandId
     * is 0. With sendNextCommand true, the success flag is recorded and executeWebCommands handles
     * the next command.
     */
    private void updateCommandStatus(ArrayList<CommandDataModel> commandList, int isSuccess, boolean sendNextCommand, String responseMessage) {
        String result;

        mHandler.removeCallbacks(cancelCommand);
        if (validDevices == null || validDevices.size() == 0 || currentDeviceIndex >= validDevices.size() || commandId == 0) {
            return;
        }
        SmartDevice device = validDevices.get(currentDeviceIndex);

        // The result is the reply list as JSON, else the message, else null.
        if (commandList != null) {
            result = new Gson().toJson(commandList);
            if (commandId == 0) {
                commandId = commandList.get(0).Command.getValue();
            }
        } else if (responseMessage != null) {
            result = responseMessage;
        } else {
            result = null;
        }
        SqLiteDeviceCommand sqLiteDeviceCommand = new SqLiteDeviceCommand();
        sqLiteDeviceCommand.setId(deviceCommandId);
        sqLiteDeviceCommand.setSmartDeviceCommandId(smartDeviceCommandId);
        sqLiteDeviceCommand.setIsSuccess(isSuccess == 1 ? true : false);
        sqLiteDeviceCommand.setResult(result);
        sqLiteDeviceCommand.setExecutedAt(Utils.getUnixTime());
        sqLiteDeviceCommand.setMacAddress(device.getAddress());
        // Local commands have no server id, so the command type id identifies them in the upload.
        if (smartDeviceCommandId == 0) {
            sqLiteDeviceCommand.setSmartDeviceTypeCommandId(commandId);
        }
        sqLiteDeviceCommand.setModifiedByUserId(0);
        sqLiteDeviceCommand.save(this);
        sendUpdate("Command Log successfully....Updating - " + smartDeviceCommandId);
        smartDeviceCommandId = 0;
        deviceCommandId = 0;
        commandId = 0;

        if (sendNextCommand) {
            isRemoteCommandExecutedSuccessfully = isSuccess == 1 ? true : false;
            executeWebCommands();
        }
    }

    /**
     * A batch of events arrived: it is saved, then erased from the device; an empty batch goes
     * straight to the clock step.
     */
    @Override
    public void onData(ArrayList<BLETagModel> data, ByteArrayOutputStream rawData) {
        mHandler.removeCallbacks(cancelCommand);
        if (data.size() > 0) {
            saveDataInLocalDb(data, rawData);
            sendUpdate("Executing erase data command");
            executeCommand(Commands.ERASE_EVENT_DATA, null, eraseDataTimeout);

        } else {
            sendUpdate("No data found.");
            setDeviceTime();
        }
    }

    /**
     * Stores the raw event bytes as one row for the device at currentDeviceIndex; the status stays
     * EraseDataFailed until the erase and the clock finish.
     */
    private void saveDataInLocalDb(ArrayList<BLETagModel> data, ByteArrayOutputStream rawData) {
        SmartDevice device = validDevices.get(currentDeviceIndex);
        sendUpdate(data.size() + " records. Saving in local DB");
        SqLiteDeviceData deviceData = new SqLiteDeviceData();
        deviceData.setMacAddress(device.getAddress());
        deviceData.setData(rawData.toByteArray());
        deviceData.save(this);
        sendUpdate("Device data saved");

        finalStatus = FinalStatus.EraseDataFailed;
    }

    /**
     * Sends the STM firmware in 20-byte packets, one per device reply. With the counter at 0, a
     * 20-byte header goes first: file size (4 bytes, big-endian), packet count (2), CRC with seed
     * 0xFFFF (2) and 12 zero bytes. Later calls reopen the file, skip to the offset and send the
     * next slice padded with zeros. Example: a 45-byte file sends 20, 20, then 5 plus 15 zero
     * bytes; the next call finds 0 bytes left and ends.
     */
    private void StartStmDfuProcess() {
        int fileSize = (int) STMDfuFile.length();
        try {
            File file = new File(STMDfuFile.getAbsolutePath());
            FileInputStream fileInputStream = new FileInputStream(file);

            if (STMDfuPacketSequence == 0) {
                STMDfuPacketSequence = 1;
                STMOffsetPosition = 0;
                byte[] byteArray = new byte[fileSize];
                ByteArrayOutputStream dataToUpload = new ByteArrayOutputStream();
                fileInputStream.read(byteArray);
                fileInputStream.close();

                ByteBuffer bytes_size = ByteBuffer.allocate(4);
                bytes_size.order(ByteOrder.BIG_ENDIAN);
                bytes_size.putInt(fileSize);
                dataToUpload.write(bytes_size.array());

                // Packet count calculation
                short packetCount = (fileSize / 20f % 1) != 0 ? (short) (Math.round(fileSize / 20) + 1) : (short) (fileSize / 20);
                ByteBuffer bytes_packet = ByteBuffer.allocate(2);
                bytes_packet.order(ByteOrder.BIG_ENDIAN);
                bytes_packet.putShort(packetCount);
                dataToUpload.write(bytes_packet.array());

                // CRC Calculation
                short crc = (short) Common.getCRC(0xFFFF, byteArray);
                ByteBuffer bytes = ByteBuffer.allocate(2);
                bytes.order(ByteOrder.BIG_ENDIAN);
                bytes.putShort(crc);
                dataToUpload.write(bytes.array());
                dataToUpload.write(new byte[12]);
                executeCommand(Commands.STM_DFU, dataToUpload.toByteArray(), 0);
            } else {
                int bytesUploading = fileSize - STMOffsetPosition > 20 ? 20 : fileSize - STMOffsetPosition;
                if (bytesUploading > 0) {
                    byte[] byteArray = new byte[bytesUploading];
                    fileInputStream.skip(STMOffsetPosition);
                    fileInputStream.read(byteArray, 0, byteArray.length);
                    fileInputStream.close();
                    ByteArrayOutputStream dataToUpload = new ByteArrayOutputStream();
                    if (byteArray.length < 20) {
                        byte[] padding = new byte[(20 - bytesUploading)];
                        dataToUpload.write(byteArray);
                        dataToUpload.write(padding);
                    } else {
                        dataToUpload.write(byteArray);
                    }

                    executeCommand(Commands.STM_DFU, dataToUpload.toByteArray(), 0);

                    // The offset moves after the packet is handed to executeCommand, which sends
                    // it on the next handler turn.
                    STMOffsetPosition += bytesUploading;
                    sendUpdate("Uploading STM firmware file:" + STMOffsetPosition + "/" + fileSize);
                } else {
                    fileInputStream.close();
                    // The queue goes on below, so the status is recorded without continuing it.
                    updateCommandStatus(null, 1, false, "Success: STM successfully uploaded");
                    sendUpdate("STM successfully uploaded");
                    STMDfuPacketSequence = 0;
                    executeWebCommands();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // An error logs failure without continuing, resets the counter, then continues the
            // queue.
            updateCommandStatus(null, 0, false, "Fail: Error upgrading STM");
            sendUpdate("Error upgrading STM");
            STMDfuPacketSequence = 0;
            executeWebCommands();
        }
    }

    /**
     * Dispatches command replies. Stand-by, take-picture and DFU replies are handled first, and
     * STM packets continue the upload. A reply matching commandId is logged and continues remote
     * commands or configuration reads. Other replies drive the data download: password check,
     * event fetch, erase, clock and reset.
     */
    @Override
    public void onCommandData(ArrayList<CommandDataModel> commandList, ByteArrayOutputStream rawData) {
        lastActivity = Calendar.getInstance();

        // Only the first entry's command and status choose the path; later entries carry data such
        // as the record count.
        CommandDataModel firstResult = commandList.get(0);

        if (firstResult.Command == Commands.SET_DEVICE_IN_DFU) {
            // Entering DFU ends the link; onDisconnect continues from there.
            connectionManager.disconnect();
            return;
        } else if (firstResult.Command == Commands.SET_STANDBY_MODE) {
            standByCommandExecuted = true;
            latestStandByValue = firstResult.StatusId == 1 ? latestStandByValue : connectionManager.getDevice().getIsStandByControlStatus().toString();
        } else if (firstResult.Command == Commands.ENABLE_TAKE_PICTURE) {
            takePictureCommandExecuted = true;
            latestTakePictureValue = firstResult.StatusId == 1 ? latestTakePictureValue : connectionManager.getDevice().getIsTakePictureEnable().toString();
        }

        if (firstResult.Command == Commands.STM_DFU && firstResult.StatusId != 0) {
            if (firstResult.StatusId == 0) {
                updateCommandStatus(commandList, firstResult.StatusId, true, null);
                getDeviceData();
            } else {
                StartStmDfuProcess();
            }
        } else {
            // The awaited remote or configuration command; logging it also runs the next queued
            // command.
            if (firstResult.Command.getValue() == commandId) {

                updateCommandStatus(commandList, firstResult.StatusId, true, null);
                if (isDeviceConfigurationRunning && (firstResult.Command == Commands.EVENT_COUNT || firstResult.Command == Commands.READ_CONFIGURATION_PARAMETER || firstResult.Command == Commands.CURRENT_TIME || firstResult.Command == Commands.READ_CAMERA_SETTING || firstResult.Command == Commands.READ_CAMERA2_SETTING || firstResult.Command == Commands.READ_GLOBAL_TX_POWER || firstResult.Command == Commands.READ_GYROSCOPE_DATA || firstResult.Command == Commands.READ_EDDYSTONE)) {
                    // A failed global TX power read stops the Eddystone reads and goes to the data
                    // download.
                    if (firstResult.Command == Commands.READ_GLOBAL_TX_POWER && firstResult.StatusId == 0) {
                        mHandler.removeCallbacks(executeCurrentStepForDeviceConfiguration);
                        isDeviceConfigurationRunning = false;
                        getDeviceData();
                    } else {
                        mHandler.post(nextStepForDeviceConfiguration);
                    }
                }
                // Set when the last remote command was sent; its reply starts the configuration
                // reads.
                if (isConfigurationChanged) {
                    isConfigurationChanged = false;
                    mHandler.postDelayed(nextStepForDeviceConfiguration, 400);
                    return;
                }
            } else {
                if (firstResult.Command == Commands.TAKE_PICTURE) {
                    sendUpdate("Picture command result:" + firstResult.StatusId);
                }
                if (validDevices == null || validDevices.size() == 0 || currentDeviceIndex >= validDevices.size()) {
                    return;
                }
                lastActivity = Calendar.getInstance();
                int StatusId = firstResult.StatusId;
                String serialNumber = validDevices.get(currentDeviceIndex).getSerialNumber();
                if (firstResult.Command == Commands.SET_VALIDATE_PASSWORD) {
                    // The password reply ends the connection timeout; a failure disconnects, and
                    // onDisconnect moves on to the next device.
                    mHandler.removeCallbacks(cancelConnection);
                    deviceIndex = 0;
                    Boolean isVerified = false;
                    if (StatusId == 1) {
                        isVerified = true;
                    }

                    sendUpdate(isVerified ? "Verified" : "Incorrect. Moving to next device");

                    if (!isVerified) {
                        disconnect();
                        return;
                    }
                } else if (firstResult.Command == Commands.MODIFY_LAST_READ_EVENT_INDEX) {
                    // After the index change, unread events are fetched.
                    executeCommand(Commands.READ_AVAILABLE_UNREAD_EVENT, null, fetchDataTimeout);
                    return;
                } else if (firstResult.Command == Commands.ERASE_EVENT_DATA) {
                    mHandler.removeCallbacks(cancelCommand);
                    sendUpdate(serialNumber + " : Data erased. Setting clock");
                    setDeviceTime();
                    return;
                } else if (firstResult.Command == Commands.READ_AVAILABLE_UNREAD_EVENT || firstResult.Command == Commands.READ_OLDEST_N_EVENT) {
                    if (StatusId == 1 && commandList.size() > 1) {

                        // The second entry carries the record count as text.
                        int recordCount = Integer.parseInt(commandList.get(1).Data);
                        MyBugfender.Log.e(TAG, "recordCount::" + recordCount);

                        if (recordCount == 0) {
                            mHandler.removeCallbacks(cancelCommand);
                            sendUpdate(serialNumber + ": No record found.");
                            setDeviceTime();
                            return;
                        }

                        // Records arrive through onData; cancelCommand stays armed and
                        // onDataProgress refreshes it.
                        sendUpdate(String.format(serialNumber + " : Fetching %d records...", recordCount));
                        return;
                    }
                    mHandler.removeCallbacks(cancelCommand);
                    sendUpdate(serialNumber + " : Fetch command failed.");
                    // A failed fetch still sets the clock before disconnecting.
                    setDeviceTime();
                    return;
                } else if (firstResult.Command == Commands.SET_REAL_TIME_CLOCK) {
                    sendUpdate("Set Clock: " + firstResult.StatusId);
                    // Any reply, whatever its status, ends the device with this status.
                    finalStatus = FinalStatus.DataDownloadedAndClockSet;
                    disconnect();
                    return;
                }
            }

            if (firstResult.Command == Commands.RESET_DEVICE) {
                disconnect();
            }
        }
    }

    /**
     * Receives picture chunks. Every 100th chunk and the last refresh the timeout and status, for
     * example at 100, 200 and 250 of 250. On the last chunk a non-empty picture is saved; with the
     * image-count preference at 1 another picture is requested, otherwise unread events are read
     * next. An empty final reply (0 packets) goes to events.
     */
    @Override
    public void onImageDownload(ByteArrayOutputStream image, Boolean isLast, int currentNumber, int totalPacket) {
        lastActivity = Calendar.getInstance();
        SmartDevice device = validDevices.get(currentDeviceIndex);
        if (currentNumber % 100 == 0 || currentNumber == totalPacket) {
            mHandler.removeCallbacks(cancelCommand);
            if (!isLast) {
                mHandler.postDelayed(cancelCommand, imageDownloadTimeout);
            }
            sendUpdate("Image Download:" + currentNumber + "/" + totalPacket);
            updateVirtualHubImageStatus(device, currentNumber + "/" + totalPacket);
        }
        if (isLast) {
            mHandler.removeCallbacks(cancelCommand);
            if (totalPacket > 0) {
                byte[] imageData = image.toByteArray();
                LocalImageModel imageTable = new LocalImageModel();
                imageTable.setMacAddress(device.getAddress());
                imageTable.setImage(imageData);
                imageTable.save(this);
                sendUpdate("Image saved");

                if (preferences.getImageDownloadCount(this) == 1)
                    downloadImage();
                else
                    executeCommand(Commands.READ_AVAILABLE_UNREAD_EVENT, null, fetchDataTimeout);
            } else {
                executeCommand(Commands.READ_AVAILABLE_UNREAD_EVENT, null, fetchDataTimeout);
            }
        }
    }

    /**
     * Reports scan progress for each found device; in DFU mode the scan is stopped instead.
     */
    @Override
    public void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, BluetoothLeDevice device) {
        if (running == false) {
            return;
        }
        if (isInAutoDfu) {
            mScanner.stopScan();
            return;
        }
        SmartDevice smartDevice = new SmartDevice(device);
        // The latest entry of the store's list is shown.
        BluetoothLeDevice lastDevice = deviceStore.getDeviceList().get(deviceStore.getDeviceList().size() - 1);
        sendUpdate("Found " + deviceStore.getDeviceList().size() + " devices. Latest: " + lastDevice.getName() + " " + lastDevice.getAddress());
        lastActivity = Calendar.getInstance();
        updateVirtualHubStatus(smartDevice, VirtualHubUpdateType.ScanRecord, null);
    }

    /**
     * Stores the scan result as scannedDevices and ends the scan step.
     */
    @Override
    public void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore) {
        if (running == false) {
            return;
        }
        lastActivity = Calendar.getInstance();
        scannedDevices = deviceStore.getDeviceList();
        if (currentStep != processStep.scanDevices) {
            MyBugfender.Log.e(TAG, "Invalid step");
        }
        mHandler.post(nextStep);
    }

    /**
     * Logs every 250th record and the last one, and updates the hub status on each call.
     */
    public void updateVirtualHubDataStatus(SmartDevice device, int totalCount, int currentCount) {
        VirtualHubUpdateData virtualHubUpdateData = new VirtualHubUpdateData();
        virtualHubUpdateData.DataCount = totalCount;
        virtualHubUpdateData.DataIndex = currentCount;
        if (currentCount % 250 == 0 || currentCount == totalCount) {
            sendUpdate("Data Download:" + currentCount + "/" + totalCount);
        }
        updateVirtualHubStatus(device, VirtualHubUpdateType.DataDownload, virtualHubUpdateData);

    }

    public void updateVirtualHubImageStatus(SmartDevice device, String imageStatus) {
        VirtualHubUpdateData virtualHubUpdateData = new VirtualHubUpdateData();
        virtualHubUpdateData.ImageStatus = imageStatus;
        updateVirtualHubStatus(device, VirtualHubUpdateType.ImageDownload, virtualHubUpdateData);
    }

    public void updateVirtualHubStatus(SmartDevice device, String text) {
        VirtualHubUpdateData virtualHubUpdateData = new VirtualHubUpdateData();
        virtualHubUpdateData.DeviceStatus = text;
        updateVirtualHubStatus(device, VirtualHubUpdateType.Message, virtualHubUpdateData);
    }

    /**
     * Posted so shared status changes happen on the main thread.
     */
    private void updateVirtualHubStatus(final SmartDevice smartDevice, final VirtualHubUpdateType updateType, final VirtualHubUpdateData virtualHubUpdateData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Common.updateVirtualHubStatus(smartDevice, updateType, virtualHubUpdateData);
            }
        });
    }

    /**
     * Shows a device's final status as a sentence with a colour: red for ConnectionFailed,
     * DataDownloadFailed, EraseDataFailed, DataDownloadedImageFailed, ImageDownloadFailed,
     * DataDownloaded, SkippedDueToDistance and RemoteCommandExecutionFailed; black for
     * DataDownloadedAndClockSet and SkippedNoData.
     */
    private void updateFinalStatus(SmartDevice device) {
        VirtualHubUpdateData virtualHubUpdateData = new VirtualHubUpdateData();
        virtualHubUpdateData.DeviceStatus = Utils.properCaseToSentence(finalStatus.toString());
        switch (finalStatus) {
            case ConnectionFailed:
            case DataDownloadFailed:
            case EraseDataFailed:
            case DataDownloadedImageFailed:
            case ImageDownloadFailed:
            case DataDownloaded:
            case SkippedDueToDistance:
            case RemoteCommandExecutionFailed:
                virtualHubUpdateData.Color = "#FF0000";
                break;
            case DataDownloadedAndClockSet:
            case SkippedNoData:
                virtualHubUpdateData.Color = "#000000";
                break;
        }

        // If the last remote command succeeded, the failed-command status is replaced by a success
        // message in black and the flag is cleared.
        if (finalStatus == FinalStatus.RemoteCommandExecutionFailed && isRemoteCommandExecutedSuccessfully) {
            virtualHubUpdateData.DeviceStatus = "Remote command executed successfully";
            virtualHubUpdateData.Color = "#000000";
            isRemoteCommandExecutedSuccessfully = false;
        }
        updateVirtualHubStatus(device, VirtualHubUpdateType.Message, virtualHubUpdateData);
    }

    /**
     * On record 0, every 200th record and the last, the progress is shown and the fetch timeout
     * restarted; for example a total of 450 gives 0, 200, 400 and 450, and no timeout is armed
     * after 450.
     */
    @Override
    public void onDataProgress(int index, int total) {
        if (index == 0 || index == total || index % 200 == 0) {
            updateVirtualHubDataStatus(activeDevice, total, index);
            mHandler.removeCallbacks(cancelCommand);
            if (index < total) {
                mHandler.postDelayed(cancelCommand, fetchDataTimeout);
            }
        }
    }

    /**
     * Parses the server's reply to SaveLoadDeviceList on a pool thread. The body is a run of
     * records, each opened by a type byte: known types store commands, whitelist assets or time,
     * and an unknown type byte is passed over. After the parse, success or not, the step ends.
     */
    private class ParseDeviceList extends AsyncTask<String, String, Boolean> {

        private byte[] output;

        ParseDeviceList(byte[] output) {
            this.output = output;
        }

        protected Boolean doInBackground(final String... args) {
            try {
                // Called before any whitelist record is read.
                SqLiteAssetModel.clearPasswords(UploadDataService.this);
                BinaryReader reader = new BinaryReader(output);
                while (reader.available() > 0) {
                    int dataType = reader.read();
                    switch (dataType) {
                        case HarborResponseTypes.Commands:
                            // Commands record: a 2-byte count, then for each command a 4-byte
                            // big-endian server id, a 6-byte MAC, a length byte and that many
                            // command bytes.
                            int commandCount = reader.readWord();
                            for (int i = 0; i < commandCount; i++) {
                                SqLiteDeviceCommand command = new SqLiteDeviceCommand();
                                int commandId = reader.readInt32BE();
                                List<SqLiteDeviceCommand> commands = command.load(UploadDataService.this
                                        , " SmartDeviceCommandId = ?"
                                        , new String[]{Integer.toString(commandId)});

                                SqLiteDeviceCommand currentCommand = null;
                                int length = commands.size();

                                if (length > 0) {
                                    currentCommand = commands.get(0);
                                }

                                // An existing row for the same server id is updated in place with
                                // its id reused; ExecutedAt is set to 0 only when that row was not
                                // yet executed.
                                long currentId = currentCommand != null ? currentCommand.getId() : 0;
                                long executedAt = currentCommand != null ? currentCommand.getExecutedAt() : 0;
                                command.setSmartDeviceCommandId(commandId);
                                command.setMacAddress(reader.readHex(6));
                                byte[] commandData = new byte[reader.read()];
                                reader.read(commandData);
                                command.setCommandBytes(commandData);
                                command.setModifiedByUserId(0);
                                if (executedAt == 0) {
                                    command.setExecutedAt(0);
                                }
                                command.setId(currentId);
                                command.save(UploadDataService.this);
                            }
                            break;
                        case HarborResponseTypes.WhitelistDevices:
                            // Whitelist record: a 1-byte count, then for each asset a 6-byte MAC,
                            // two ignored 4-byte fields, a 4-byte asset id and a byte-sized
                            // password string.
                            int assetCount = reader.read();
                            for (int i = 0; i < assetCount; i++) {
                                SqLiteAssetModel asset = new SqLiteAssetModel();
                                asset.setMacAddress(reader.readHex(6));
                                reader.readInt32BE(); // id not in use - first
                                reader.readInt32BE(); // assigned time unescessary
                                asset.setAssetId(reader.readInt32BE());
                                asset.setPassword(reader.readByteSizedString());
                                asset.save(UploadDataService.this);
                            }
                            break;
                        case HarborResponseTypes.Time:
                            // Server time in ms, accepted when within 1000 * 60 * 10 = 600000 ms
                            // of the local clock. For example, 3 minutes apart is accepted, while
                            // 15 minutes apart resets it to 0 and the device clock is then not
                            // set.
                            long time = reader.readLong();
                            if (Math.abs(System.currentTimeMillis() - time) < 1000 * 60 * 10) {
                                androidDeviceTimeVerifiedOn = time;
                            } else {
                                androidDeviceTimeVerifiedOn = 0;
                            }
                            break;
                    }
                }
                return true;
            } catch (Exception e) {
                logger.error(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            lastActivity = Calendar.getInstance();
            if (currentStep != processStep.updateDeviceList) {
                MyBugfender.Log.e(TAG, "Invalid step");
            }
            // Advances whether or not the parse succeeded.
            mHandler.post(nextStep);
        }
    }

    /**
     * Builds the request that reports the hub and fetches device lists, then posts it. The body is
     * the hub MAC, the WhitelistDevices and ListRemoteCommands request bytes, then HubInfo with
     * version, position, user, model, Android release, battery and charger bytes, then
     * SmartDevicePing with one entry per ping row.
     */
    private class SaveLoadDeviceList extends AsyncTask<String, String, Boolean> {
        private ByteArrayOutputStream toUpload = new ByteArrayOutputStream();

        @Override
        protected Boolean doInBackground(String... params) {
            if (isNetworkAvailable()) {
                try {

                    double longitude = (location == null) ? 0 : location.getLongitude();
                    double latitude = (location == null) ? 0 : location.getLatitude();
                    String name = Build.MODEL;
                    String vNumber = Build.VERSION.RELEASE;
                    String userName = sharedPref.getUserName(UploadDataService.this);
                    // Pings are saved before the query, and are also saved without network below.
                    SavePingData();
                    // LastSeen is compared with the lastScanTime that SavePingData has just set,
                    // so only devices from this scan are sent.
                    final List<SqLiteSmartDevicePingModel> list = new SqLiteSmartDevicePingModel().load(getApplicationContext(), "LastSeen >= " + lastScanTime);
                    toUpload.write(Utils.hexToBytes(hubMacAddress));
                    toUpload.write(HarborRequestTypes.WhitelistDevices);
                    toUpload.write(HarborRequestTypes.ListRemoteCommands);
                    toUpload.write(HarborRequestTypes.HubInfo);
                    BinaryReader.writeString(toUpload, version);
                    BinaryReader.writeDouble(toUpload, latitude);
                    BinaryReader.writeDouble(toUpload, longitude);
                    BinaryReader.writeString(toUpload, userName);
                    BinaryReader.writeString(toUpload, name);
                    BinaryReader.writeString(toUpload, vNumber);
                    toUpload.write(Common.getBatteryLevel(UploadDataService.this));
                    toUpload.write(Common.isChargerConnected(UploadDataService.this));
                    toUpload.write(HarborRequestTypes.SmartDevicePing);
                    if (list.size() > 0) {
                        for (SqLiteSmartDevicePingModel ping : list) {
                            toUpload.write(Utils.hexToBytes(ping.getDeviceMacAddress()));
                            toUpload.write((byte) ping.getRSSI());
                            toUpload.write((byte) ping.getAdvertisementInfo());
                            BinaryReader.writeUInt32(toUpload, ping.getLastSeen());
                            BinaryReader.writeUInt32(toUpload, ping.getFirstSeen());
                            BinaryReader.writeDouble(toUpload, ping.getLatitude());
                            BinaryReader.writeDouble(toUpload, ping.getLongitude());
                            BinaryReader.writeDouble(toUpload, ping.getFirmwareVersion());
                        }
                    }
                    return true;
                } catch (Exception e) {
                    logger.error(e);
                    MyBugfender.Log.e(TAG, "Could Not SaveLoadDeviceList", e);
                    return false;

                }
            }
            // Offline: pings are kept locally and onPostExecute skips the step.
            SavePingData();
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                try {
                    // The binary reply goes to ParseDeviceList; a failure ends the step.
                    HttpTask task = new HttpTask(Common.harborCredentials, new DeviceDataBinaryUploadTask(UploadDataService.this) {
                        @Override
                        protected void onSuccess(byte[] binaryData) {
                            sendUpdate("Parsing device list");
                            callParseDeviceList(binaryData);
                        }

                        @Override
                        protected void onFailure(Exception error) {
                            logger.error(error);
                            MyBugfender.Log.e(TAG, "Could not download device list", error);
                            sendUpdate("Could not download device list");
                            if (currentStep != processStep.updateDeviceList) {
                                MyBugfender.Log.e(TAG, "Invalid step");
                            }
                            mHandler.post(nextStep);
                        }
                    });

                    sendUpdate("Uploading device list");
                    task.setConnectionTimeout(dataUploadTimeout);
                    task.executeFromThreadPool(Utils.getBaseURL() + "Controllers/DataUpload2.ashx", toUpload.toByteArray(), "application/octet-stream");
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(nextStep);
                }

            } else {
                sendUpdate("Skipping " + String.valueOf(currentStep) + ": Internet not available");
                mHandler.post(nextStep);

            }
        }
    }

    /**
     * Uploads stored data in rounds. Each request holds asset installation records, hub info when
     * the scan found nothing, executed command results and stored data rows, all behind the hub
     * MAC. On success the sent rows are deleted and a new round starts; the step ends when a round
     * has nothing to send or fails.
     */
    private class UploadDeviceData extends AsyncTask<String, String, Boolean> {

        private ByteArrayOutputStream toUpload = new ByteArrayOutputStream();
        private List<SqLiteDeviceData> list = new ArrayList<>();
        private List<SqLiteDeviceCommand> commandResponse = new ArrayList<>();
        private List<SqLiteDeviceAssetModel> deviceAsset = new ArrayList<>();
        private Context context = UploadDataService.this;

        protected Boolean doInBackground(String... params) {

            if (isNetworkAvailable()) {
                try {

                    list = new SqLiteDeviceData().list(context, 1);
                    commandResponse = new SqLiteDeviceCommand().load(context, "ExecutedAt > 0");
                    deviceAsset = new SqLiteDeviceAssetModel().list(getApplicationContext());
                    toUpload.write(hubMacAddressHex);

                    // The name is reused; here it counts asset records.
                    int commandResponseCount = deviceAsset.size();
                    if (commandResponseCount > 0) {
                        sendUpdate("Uploading installation data");
                        toUpload.write(HarborRequestTypes.DeviceAssetData);
                        BinaryReader.writeUInt16(toUpload, commandResponseCount);
                        for (int i = 0; i < commandResponseCount; i++) {
                            SqLiteDeviceAssetModel asset = deviceAsset.get(i);
                            BinaryReader.writeString(toUpload, asset.getAssetSerialNo());
                            // A non-numeric device serial throws; the catch returns false and the
                            // step ends without sending.
                            BinaryReader.writeUInt32(toUpload, Integer.parseInt(asset.getSmartDeviceSerialNo()));
                        }
                    }

                    if (UploadDataService.this.scannedDevices.size() == 0) {
                        double longitude = (location == null) ? 0 : location.getLongitude();
                        double latitude = (location == null) ? 0 : location.getLatitude();
                        String name = Build.MODEL;
                        String vNumber = Build.VERSION.RELEASE;
                        String userName = sharedPref.getUserName(context);
                        toUpload.write(HarborRequestTypes.HubInfo);
                        BinaryReader.writeString(toUpload, version);
                        BinaryReader.writeDouble(toUpload, latitude);
                        BinaryReader.writeDouble(toUpload, longitude);
                        BinaryReader.writeString(toUpload, userName);
                        BinaryReader.writeString(toUpload, name);
                        BinaryReader.writeString(toUpload, vNumber);
                        toUpload.write(Common.getBatteryLevel(context));
                        toUpload.write(Common.isChargerConnected(context));
                    }
                    commandResponseCount = commandResponse.size();
                    if (commandResponseCount > 0) {
                        sendUpdate("Uploading command execution data");
                        toUpload.write(HarborRequestTypes.CommandResponse);
                        BinaryReader.writeUInt16(toUpload, commandResponseCount);
                        for (SqLiteDeviceCommand command : commandResponse) {
                            String macAddress = command.getMacAddress();
                            if (macAddress == null || macAddress.length() == 0) {
                                // A missing MAC is sent as six zero bytes.
                                macAddress = "00:00:00:00:00:00";
                            }
                            toUpload.write(Utils.hexToBytes(macAddress));
                            BinaryReader.writeUInt32(toUpload, command.getSmartDeviceCommandId());
                            BinaryReader.writeUInt32(toUpload, command.getSmartDeviceTypeCommandId());
                            toUpload.write((byte) (command.getIsSuccess() ? 1 : 0));
                            BinaryReader.writeUInt32(toUpload, command.getExecutedAt());
                            // The value string is sent only for local commands (server id 0).
                            BinaryReader.writeString(toUpload, command.getSmartDeviceCommandId() > 0 ? null : command.getValue());
                            BinaryReader.writeString(toUpload, command.getResult());
                            BinaryReader.writeUInt32(toUpload, command.getModifiedByUserId());
                        }
                    }

                    if (list.size() > 0) {
                        sendUpdate("Uploading data " + list.get(0).getId());
                        toUpload.write(HarborRequestTypes.Data);

                        for (SqLiteDeviceData deviceData : list) {
                            toUpload.write(deviceData.getData());
                        }
                    }

                    return true;
                } catch (Exception e) {
                    logger.error(e);
                    sendUpdate("Error uploading data " + e.toString());
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                try {
                    // With nothing stored, no request is made and the step ends.
                    if (list.size() > 0 || commandResponse.size() > 0 || deviceAsset.size() > 0) {
                        HttpTask task = new HttpTask(Common.harborCredentials, new DeviceDataBinaryUploadTask(UploadDataService.this) {
                            @Override
                            protected void onSuccess(byte[] binaryData) {
                                try {
                                    sendUpdate("Deleting data");
                                    for (SqLiteDeviceData deviceData : list) {
                                        deviceData.delete(UploadDeviceData.this.context);
                                    }
                                    for (SqLiteDeviceCommand command : commandResponse) {
                                        command.delete(UploadDeviceData.this.context);
                                    }
                                    for (SqLiteDeviceAssetModel asset : deviceAsset) {
                                        asset.delete(UploadDeviceData.this.context);
                                    }
                                } catch (Exception e) {
                                    logger.error(e);
                                }
                                // Runs again until nothing is left.
                                callUploadDeviceData();
                            }

                            @Override
                            protected void onFailure(Exception error) {
                                logger.error(error);
                                MyBugfender.Log.e(TAG, "Upload data failed", error);
                                sendUpdate("Upload data failed");
                                if (currentStep != processStep.uploadDeviceData) {
                                    MyBugfender.Log.e(TAG, "Invalid step");
                                }
                                mHandler.post(nextStep);
                            }
                        });
                        task.setConnectionTimeout(dataUploadTimeout);
                        task.executeFromThreadPool(Utils.getBaseURL() + "Controllers/DataUpload2.ashx", toUpload.toByteArray(), "application/octet-stream");
                        lastActivity = Calendar.getInstance();
                        return;
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                    sendUpdate("Error uploading data " + ex.toString());
                }
                mHandler.post(nextStep);
            } else {
                if (currentStep != processStep.uploadDeviceData) {
                    MyBugfender.Log.e(TAG, "Invalid step");
                }
                mHandler.post(nextStep);
            }
        }
    }

    /**
     * Type bytes that open the records of a request body.
     */
    private class HarborRequestTypes {
        static final byte Data = 1;
        static final byte Image = 2;
        static final byte CommandResponse = 3;
        static final byte WhitelistDevices = 4;
        static final byte ListRemoteCommands = 11;
        static final byte SmartDevicePing = 6;
        static final byte HubInfo = 12;
        static final byte DeviceAssetData = 7;
        static final byte UserGpsLocation = 17;

        public static final byte GetAndroidVersion = 18;
    }

    /**
     * Type bytes that open the records of the server's reply, read by ParseDeviceList.
     */
    private class HarborResponseTypes {
        static final byte Commands = 2;
        static final byte WhitelistDevices = 1;
        static final byte Time = 5;
        static final byte AndroidVersion = 6;
    }
}
