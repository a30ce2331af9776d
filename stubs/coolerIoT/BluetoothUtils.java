/*
 * LE support comes from the package's system features and power from the default adapter.
 */
package coolerIoT;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/** Stand-in (cooler library, not served): the phone's own Bluetooth state. */
public class BluetoothUtils {
    private final Context context;

    public BluetoothUtils(Context context) {
        this.context = context;
    }

    public boolean isBluetoothLeSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
