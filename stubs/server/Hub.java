package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The backend replacement's side for the VirtualHub (Controllers/*.ashx): it reads the hub's binary
 * blocks (hub MAC, then typed blocks; big-endian numbers, strings as a length byte and UTF-8),
 * keeps what they carry, and answers the device list exchange with the whitelist, the remote
 * commands not yet answered, and its time.
 */
public class Hub {

    private final Backend backend;
    public final List<JsonObject> hubInfo = new ArrayList<>();
    public final List<JsonObject> pings = new ArrayList<>();
    public final List<JsonObject> commandResults = new ArrayList<>();
    public final List<byte[]> deviceData = new ArrayList<>();
    public final List<byte[]> pictures = new ArrayList<>();
    public final List<byte[]> locations = new ArrayList<>();
    public final List<JsonObject> installations = new ArrayList<>();
    public final List<String> factorySetup = new ArrayList<>();
    public int hubPings;

    Hub(Backend backend) {
        this.backend = backend;
    }

    void clear() {
        hubInfo.clear();
        pings.clear();
        commandResults.clear();
        deviceData.clear();
        pictures.clear();
        locations.clear();
        installations.clear();
        factorySetup.clear();
        hubPings = 0;
    }

    private static String hex(DataInputStream in, int count) throws IOException {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < count; i++) {
            hex.append(String.format("%02X", in.readUnsignedByte()));
        }
        return hex.toString();
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] text = new byte[in.readUnsignedByte()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    private static byte[] rest(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.available()];
        in.readFully(bytes);
        return bytes;
    }

    /** Controllers/DataUpload2.ashx: one request of typed blocks; the answer is binary too. */
    byte[] dataUpload(byte[] body) {
        if (body.length == 1 && body[0] == 6) {
            hubPings++;
            return new byte[0];
        }
        boolean whitelist = false;
        boolean commands = false;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(body))) {
            String hubMac = hex(in, 6);
            while (in.available() > 0) {
                int type = in.readUnsignedByte();
                switch (type) {
                    case 4:
                        whitelist = true;
                        break;
                    case 11:
                        commands = true;
                        break;
                    case 12: {
                        JsonObject info = new JsonObject();
                        info.addProperty("hubMac", hubMac);
                        info.addProperty("version", string(in));
                        info.addProperty("latitude", in.readDouble());
                        info.addProperty("longitude", in.readDouble());
                        info.addProperty("userName", string(in));
                        info.addProperty("model", string(in));
                        info.addProperty("release", string(in));
                        info.addProperty("battery", in.readUnsignedByte());
                        info.addProperty("charging", in.readUnsignedByte());
                        hubInfo.add(info);
                        break;
                    }
                    case 6:
                        while (in.available() >= 40) {
                            JsonObject ping = new JsonObject();
                            ping.addProperty("mac", hex(in, 6));
                            ping.addProperty("rssi", -in.readUnsignedByte());
                            ping.addProperty("advertisement", in.readUnsignedByte());
                            ping.addProperty("lastSeen", in.readInt() & 0xFFFFFFFFL);
                            ping.addProperty("firstSeen", in.readInt() & 0xFFFFFFFFL);
                            ping.addProperty("latitude", in.readDouble());
                            ping.addProperty("longitude", in.readDouble());
                            ping.addProperty("firmware", in.readDouble());
                            pings.add(ping);
                        }
                        break;
                    case 7: {
                        int count = in.readUnsignedShort();
                        for (int i = 0; i < count; i++) {
                            JsonObject installation = new JsonObject();
                            installation.addProperty("assetSerialNo", string(in));
                            installation.addProperty("smartDeviceSerialNo", in.readInt() & 0xFFFFFFFFL);
                            installations.add(installation);
                        }
                        break;
                    }
                    case 3: {
                        int count = in.readUnsignedShort();
                        for (int i = 0; i < count; i++) {
                            JsonObject result = new JsonObject();
                            result.addProperty("mac", hex(in, 6));
                            result.addProperty("smartDeviceCommandId", in.readInt());
                            result.addProperty("smartDeviceTypeCommandId", in.readInt());
                            result.addProperty("isSuccess", in.readUnsignedByte() == 1);
                            result.addProperty("executedAt", in.readInt() & 0xFFFFFFFFL);
                            result.addProperty("value", string(in));
                            result.addProperty("result", string(in));
                            result.addProperty("modifiedByUserId", in.readInt());
                            commandResults.add(result);
                        }
                        break;
                    }
                    case 1:
                        deviceData.add(rest(in));
                        break;
                    case 2:
                        pictures.add(rest(in));
                        break;
                    case 17:
                        locations.add(rest(in));
                        break;
                    default:
                        return null;
                }
            }
            return answer(whitelist, commands);
        } catch (IOException e) {
            return null;
        }
    }

    /** Whitelist (1), commands not yet answered (2), then the time (5). */
    private byte[] answer(boolean whitelist, boolean commands) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        JsonObject data = backend.data();
        if (whitelist) {
            JsonArray assets = data.getAsJsonArray("whitelist");
            out.writeByte(1);
            out.writeByte(assets.size());
            for (JsonElement element : assets) {
                JsonObject asset = element.getAsJsonObject();
                out.write(bytes(asset.get("mac").getAsString()));
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(asset.get("assetId").getAsInt());
                byte[] password = asset.get("password").getAsString().getBytes(StandardCharsets.UTF_8);
                out.writeByte(password.length);
                out.write(password);
            }
        }
        if (commands) {
            List<JsonObject> open = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("remoteCommands")) {
                if (!answered(element.getAsJsonObject().get("id").getAsInt())) {
                    open.add(element.getAsJsonObject());
                }
            }
            out.writeByte(2);
            out.writeShort(open.size());
            for (JsonObject command : open) {
                out.writeInt(command.get("id").getAsInt());
                out.write(bytes(command.get("mac").getAsString()));
                byte[] commandBytes = bytes(command.get("bytes").getAsString());
                out.writeByte(commandBytes.length);
                out.write(commandBytes);
            }
        }
        if (whitelist || commands) {
            out.writeByte(5);
            out.writeLong(System.currentTimeMillis());
        }
        return bytes.toByteArray();
    }

    private boolean answered(int commandId) {
        for (JsonObject result : commandResults) {
            if (result.get("smartDeviceCommandId").getAsInt() == commandId) {
                return true;
            }
        }
        return false;
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Controllers/DeviceRawData.ashx: factory set-up records as a form. */
    JsonObject rawData(Backend.Request request) {
        factorySetup.add(request.field("FactorySetupData"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }
}
