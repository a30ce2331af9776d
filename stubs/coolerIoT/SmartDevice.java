/*
 * Each advertised value is read live from the cooler matched by address, ignoring case, when the
 * device is built; the password is only held here for the manager's check.
 */
package coolerIoT;

import com.lelibrary.androidlelibrary.model.SqLiteSmartDeviceTypeModel;

import java.util.ArrayList;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

/**
 * Stand-in (cooler library, not served): a scanned cooler with what it advertises, read from the
 * stand-in cooler of the same address.
 */
public class SmartDevice extends BluetoothLeDevice {
    private static ArrayList<SqLiteSmartDeviceTypeModel> smartDeviceTypeList = new ArrayList<>();
    final Cooler cooler;
    private String password;

    public SmartDevice(BluetoothLeDevice device) {
        super(device);
        cooler = Cooler.find(device.getAddress());
    }

    public static void setSmartDeviceTypeList(ArrayList<SqLiteSmartDeviceTypeModel> list) {
        smartDeviceTypeList = list;
    }

    public SmartDeviceType getDeviceType() { return cooler.type; }
    public int getDeviceTypeId() { return cooler.typeId; }
    public String getSerialNumber() { return cooler.serialNumber; }
    public void setPassword(String password) { this.password = password; }
    String getPassword() { return password; }
    public boolean getIsHealthEventAvailable() { return cooler.unreadEvents > 0; }
    public boolean getIsMotionEventAvailable() { return cooler.unreadEvents > 0; }
    public boolean getIsPictureAvailable() { return cooler.hasPicture; }
    public Boolean getIsStandByControlStatus() { return cooler.standBy; }
    public Boolean getIsTakePictureEnable() { return cooler.takePictureEnabled; }
    public Boolean getIsDoorOpen() { return cooler.doorOpen; }

    /** One byte of flags: 1 events, 2 picture, 4 door open, 8 stand-by. */
    public int getAdvertisementInfo() {
        return (cooler.unreadEvents > 0 ? 1 : 0) | (cooler.hasPicture ? 2 : 0) | (cooler.doorOpen ? 4 : 0) | (cooler.standBy ? 8 : 0);
    }
}
