package coolerIoT;

/** Stand-in (cooler library, not served): who the hub uploads for, sent with each upload. */
public class HarborCredentials {
    private final String userName;

    public HarborCredentials(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
