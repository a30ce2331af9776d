package coolerIoT;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the coolers themselves (devices that can't be had): the coolers listed in
 * coolers.json beside this file, each with its own state, which the scanner reports and the
 * manager talks to.
 */
class Cooler {
    String address;
    String name;
    String serialNumber;
    SmartDeviceType type;
    int typeId;
    int rssi;
    String password;
    float firmware;
    float stmFirmware;
    int unreadEvents;
    int lastReadEventIndex;
    int commandSequence;
    boolean hasPicture;
    boolean standBy;
    boolean takePictureEnabled;
    boolean doorOpen;
    long clock;

    private static List<Cooler> coolers;

    static synchronized List<Cooler> all() {
        if (coolers == null) {
            try (Reader reader = new InputStreamReader(Cooler.class.getResourceAsStream("coolers.json"), "UTF-8")) {
                coolers = new ArrayList<>(Arrays.asList(new Gson().fromJson(reader, Cooler[].class)));
            } catch (Exception e) {
                throw new IllegalStateException("coolerIoT/coolers.json", e);
            }
        }
        return coolers;
    }

    static Cooler find(String address) {
        for (Cooler cooler : all()) {
            if (cooler.address.equalsIgnoreCase(address)) {
                return cooler;
            }
        }
        return null;
    }
}
