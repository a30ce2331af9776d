package coolerIoT;

import java.nio.ByteBuffer;

/** Stand-in (cooler library, not served). */
public class SmartDeviceUtils {
    /** Now, as the cooler's clock takes it: Unix seconds, 4 bytes big-endian. */
    public static byte[] getCurrentTimeUtc() {
        return ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array();
    }
}
