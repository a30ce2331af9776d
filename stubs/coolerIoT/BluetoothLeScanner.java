package coolerIoT;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

/**
 * Stand-in (cooler library, not served): a scan reports each stand-in cooler, then finishes when
 * its time is up (never, for -1, until stopScan). No device is ever in DFU mode.
 */
public class BluetoothLeScanner {
    private final ScannerCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BluetoothLeScanner(ScannerCallback callback, BluetoothUtils bluetoothUtils, Context context) {
        this.callback = callback;
    }

    public void scanLeDevice(int durationMs, boolean enable, ScanType type) {
        stopScan();
        if (!enable) {
            return;
        }
        final BluetoothLeDeviceStore scanStore = new BluetoothLeDeviceStore();
        if (type == ScanType.SmartDevices) {
            for (final Cooler cooler : Cooler.all()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeDevice device = new SmartDevice(new BluetoothLeDevice(cooler.address, cooler.name, cooler.rssi, System.currentTimeMillis()));
                        scanStore.addDevice(device);
                        callback.onDeviceFound(BluetoothLeScanner.this, scanStore, device);
                    }
                });
            }
        }
        if (durationMs >= 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onScanFinished(BluetoothLeScanner.this, scanStore);
                }
            }, durationMs);
        }
    }

    public void stopScan() {
        handler.removeCallbacksAndMessages(null);
    }
}
