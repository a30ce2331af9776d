package coolerIoT;

import java.util.ArrayList;
import java.util.List;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

/** Stand-in (cooler library, not served): the devices one scan found, in the order found. */
public class BluetoothLeDeviceStore {
    private final List<BluetoothLeDevice> devices = new ArrayList<>();

    void addDevice(BluetoothLeDevice device) {
        devices.add(device);
    }

    public List<BluetoothLeDevice> getDeviceList() {
        return new ArrayList<>(devices);
    }
}
