package coolerIoT;

/** Stand-in (cooler library, not served): what a scan looks for. */
public enum ScanType {
    SmartDevices, DfuDevices
}
