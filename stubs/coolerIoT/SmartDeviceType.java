package coolerIoT;

/** Stand-in (cooler library, not served): the kinds of cooler controller. */
public enum SmartDeviceType {
    SmartTag, SmartVision, SecondGenerationSmartTag, SmartBeacon, SecondGenerationSmartBeacon, ThirdPartyBeacon
}
