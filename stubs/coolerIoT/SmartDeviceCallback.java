/*
 * Only declares the events; the manager calls them on the main thread.
 */
package coolerIoT;

import com.lelibrary.androidlelibrary.model.BLETagModel;
import com.lelibrary.androidlelibrary.model.CommandDataModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** Stand-in (cooler library, not served): told what a connected cooler answers. */
public interface SmartDeviceCallback {
    void onUpdate(String text);

    void onConnect(SmartDevice device);

    void onConnectStateChange(SmartDevice device, String text, Boolean progress);

    void onDisconnect(SmartDevice device);

    void onData(ArrayList<BLETagModel> data, ByteArrayOutputStream rawData);

    void onCommandData(ArrayList<CommandDataModel> commandList, ByteArrayOutputStream rawData);

    void onImageDownload(ByteArrayOutputStream image, Boolean isLast, int currentNumber, int totalPacket);

    void onDataProgress(int index, int total);
}
