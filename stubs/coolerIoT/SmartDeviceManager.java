/*
 * connect and sendCommand post their work to a main-looper handler, and that work runs only if the
 * same device is still current, so a close or a new connect in between drops it. connect answers
 * the password check with status 1 or 0 and marks the link ready only on a match. Every command
 * advances a 20-bit sequence, changes the cooler's state and replies with status 1. Event reads
 * instead send a count, then one record for each unread event, a minute apart and ending now, and
 * they leave the events unread until ERASE_EVENT_DATA. A picture read draws a JPEG coloured by the
 * door state, clears the picture flag and hands over the growing buffer 128 bytes at a time.
 */
package coolerIoT;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.lelibrary.androidlelibrary.BinaryReader;
import com.lelibrary.androidlelibrary.model.BLETagModel;
import com.lelibrary.androidlelibrary.model.CommandDataModel;
import com.lelibrary.configuration.Commands;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Stand-in (cooler library, not served): the link to one stand-in cooler. Every answer comes from
 * that cooler's state and reaches the callback on the main thread: the password check, then
 * onConnect; one onCommandData for each command; events as progress then onData; the picture as
 * packets.
 */
public class SmartDeviceManager {

    /** What the last event read brought, kept after the link closes. */
    public static class CommandData {
        private final ArrayList<BLETagModel> dataList;
        private final int totalCount;
        private final ByteArrayOutputStream rawData;

        CommandData(ArrayList<BLETagModel> dataList, int totalCount, ByteArrayOutputStream rawData) {
            this.dataList = dataList;
            this.totalCount = totalCount;
            this.rawData = rawData;
        }

        public ArrayList<BLETagModel> getDataList() { return dataList; }
        public int getTotalCount() { return totalCount; }
        public ByteArrayOutputStream getRawData() { return rawData; }
    }

    /** The cooler's hardware, as its STM firmware file names it. */
    public static class HardwareRevisionInfo {
        private final String stmFileName;

        HardwareRevisionInfo(String stmFileName) {
            this.stmFileName = stmFileName;
        }

        public String getSTMFileName() { return stmFileName; }
    }

    private static final int PACKET_SIZE = 128;
    private final SmartDeviceCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SmartDevice device;
    private boolean ready;
    private CommandData lastCommandData;

    public SmartDeviceManager(Context context, SmartDeviceCallback callback) {
        this.callback = callback;
    }

    public void connect(final SmartDevice smartDevice) {
        device = smartDevice;
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (device != smartDevice) {
                    return;
                }
                callback.onConnectStateChange(smartDevice, "Connecting", true);
                boolean verified = smartDevice.cooler != null && smartDevice.cooler.password.equals(smartDevice.getPassword());
                callback.onCommandData(reply(Commands.SET_VALIDATE_PASSWORD, verified ? 1 : 0), new ByteArrayOutputStream());
                if (verified && device == smartDevice) {
                    ready = true;
                    callback.onConnect(smartDevice);
                }
            }
        });
    }

    public void disconnect() {
        final SmartDevice disconnected = device;
        close();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDisconnect(disconnected);
            }
        });
    }

    public void close() {
        device = null;
        ready = false;
    }

    public int getConnectionState() {
        return device == null ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED;
    }

    public SmartDevice getDevice() { return device; }
    public float getFirmwareNumber() { return device.cooler.firmware; }
    public float getSTMFirmwareNumber() { return device.cooler.stmFirmware; }
    public boolean isReady() { return ready; }
    public int getCurrentCommandSequence() { return device.cooler.commandSequence; }
    public int getCurrentEventIndex() { return device.cooler.lastReadEventIndex + device.cooler.unreadEvents; }
    public int getLastReadEventIndex() { return device.cooler.lastReadEventIndex; }
    public HardwareRevisionInfo getHardwareRevisionInfo() { return new HardwareRevisionInfo(device.getName().substring(0, 6) + ".hex"); }
    public CommandData getLastCommandData() { return lastCommandData; }

    private static ArrayList<CommandDataModel> reply(Commands command, int statusId) {
        CommandDataModel model = new CommandDataModel();
        model.Command = command;
        model.StatusId = statusId;
        model.Data = "";
        ArrayList<CommandDataModel> list = new ArrayList<>();
        list.add(model);
        return list;
    }

    public void sendCommand(final Commands command, final byte[] data) {
        final SmartDevice smartDevice = device;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (smartDevice == null || device != smartDevice) {
                    return;
                }
                execute(smartDevice.cooler, command, data);
            }
        });
    }

    private void execute(Cooler cooler, Commands command, byte[] data) {
        cooler.commandSequence = (cooler.commandSequence + 1) & 0xFFFFF;
        switch (command) {
            case READ_AVAILABLE_UNREAD_EVENT:
            case READ_OLDEST_N_EVENT:
                readEvents(cooler, command);
                return;
            case READ_IMAGE_DATA:
                readImage(cooler);
                return;
            case ERASE_EVENT_DATA:
                cooler.lastReadEventIndex += cooler.unreadEvents;
                cooler.unreadEvents = 0;
                break;
            case MODIFY_LAST_READ_EVENT_INDEX:
                int index = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                cooler.unreadEvents += cooler.lastReadEventIndex - index;
                cooler.lastReadEventIndex = index;
                break;
            case SET_REAL_TIME_CLOCK:
                cooler.clock = ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
                break;
            case SET_STANDBY_MODE:
                cooler.standBy = data != null && data.length > 0 && data[0] != 0;
                break;
            case ENABLE_TAKE_PICTURE:
                cooler.takePictureEnabled = data != null && data.length > 0 && data[0] != 0;
                break;
            case TAKE_PICTURE:
                cooler.hasPicture = true;
                break;
            default:
                break;
        }
        callback.onCommandData(reply(command, 1), new ByteArrayOutputStream());
    }

    /** Each event record: index (2 bytes), time (4) and type (1), big-endian. */
    private void readEvents(Cooler cooler, Commands command) {
        int count = cooler.unreadEvents;
        ArrayList<CommandDataModel> answer = reply(command, 1);
        CommandDataModel countModel = new CommandDataModel();
        countModel.Data = String.valueOf(count);
        answer.add(countModel);
        callback.onCommandData(answer, new ByteArrayOutputStream());
        if (count == 0) {
            return;
        }
        ArrayList<BLETagModel> records = new ArrayList<>();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= count; i++) {
            int id = cooler.lastReadEventIndex + i;
            records.add(new BLETagModel(id));
            BinaryReader.writeUInt16(raw, id);
            BinaryReader.writeUInt32(raw, now - (count - i) * 60);
            raw.write(i % 2 == 0 ? 1 : 2);
            callback.onDataProgress(i, count);
        }
        lastCommandData = new CommandData(records, count, raw);
        callback.onData(records, raw);
    }

    /** The picture is a small JPEG, sent in packets; a cooler with none sends no packet. */
    private void readImage(Cooler cooler) {
        if (!cooler.hasPicture) {
            callback.onImageDownload(new ByteArrayOutputStream(), true, 0, 0);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(cooler.doorOpen ? Color.RED : Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        byte[] image = jpeg.toByteArray();
        cooler.hasPicture = false;
        int total = (image.length + PACKET_SIZE - 1) / PACKET_SIZE;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int packet = 1; packet <= total; packet++) {
            int start = (packet - 1) * PACKET_SIZE;
            received.write(image, start, Math.min(PACKET_SIZE, image.length - start));
            callback.onImageDownload(received, packet == total, packet, total);
        }
    }
}
