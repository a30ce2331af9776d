package uk.co.alt236.bluetoothlelib.device;

/**
 * Stand-in for alt236's Bluetooth LE library device (not served): what a scan saw of one device.
 */
public class BluetoothLeDevice {
    private final String address;
    private final String name;
    private final int rssi;
    private final long firstTimestamp;

    public BluetoothLeDevice(String address, String name, int rssi, long timestamp) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.firstTimestamp = timestamp;
    }

    public BluetoothLeDevice(BluetoothLeDevice device) {
        this(device.address, device.name, device.rssi, device.firstTimestamp);
    }

    public String getAddress() { return address; }
    public String getName() { return name; }
    public int getRssi() { return rssi; }
    public long getFirstTimestamp() { return firstTimestamp; }
}
