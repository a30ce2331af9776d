package coolerIoT;

/** Stand-in (cooler library, not served): the hub's credentials for its server. */
public class HarborCredentials {
}
