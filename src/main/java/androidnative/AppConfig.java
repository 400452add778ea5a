/*
 * Holds the app's server addresses and SDK keys as constants fixed once when the class loads; each
 * address can be replaced by its system property, and by default the loan, QR-decode and IP
 * addresses are built from BASE_URL.
 */
package androidnative;

/**
 * Server addresses and SDK keys. Each address is a setting: the system property named beside it
 * points it at another server (a run on this machine points them at the backend stand-in).
 */
public class AppConfig {

    /**
     * The default ends in a slash, and the addresses below append their paths without one, so a
     * property that overrides this needs the trailing slash too.
     */
    public static final String BASE_URL = System.getProperty("app.base_url", "http://localhost:8900/");

    /**
     * Built from BASE_URL only when its own property is unset, so overriding BASE_URL alone moves
     * this address with it.
     */
    public static final String LOAN_BASE_URL = System.getProperty("app.loan_base_url", BASE_URL + "loan");

    public static final String QR_CODE_DECODE_URL = System.getProperty("app.qr_decode_url", BASE_URL + "app/qrcode/decode");

    /** Answers a GET with the caller's IP address as plain text (the loan page's ipBack). */
    public static final String IP_LOOKUP_URL = System.getProperty("app.ip_lookup_url", BASE_URL + "ip");

    /** Signature permission that the app's own broadcasts (checkPage, push client ids) are sent and received under. */
    public static final String BROADCAST_PERMISSION = "com.ionicframework.lifecirclemerchantfront573168.permission.BROADCAST";

    public static final String U51_APP_ID = "YOUR_U51_APP_ID";
    public static final String U51_APP_SECRET = "YOUR_U51_APP_SECRET";

    public static final String TTS_APP_ID = "YOUR_TTS_APP_ID";
    public static final String TTS_API_KEY = "YOUR_TTS_API_KEY";
    public static final String TTS_SECRET_KEY = "YOUR_TTS_SECRET_KEY";
}
