package coolerIoT;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

/** Stand-in (cooler library, not served): told what a scan finds. */
public interface ScannerCallback {
    void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, BluetoothLeDevice device);

    void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore);
}
