package android.support.bugfender;

/**
 * Stand-in for the app's remote-logging wrapper (Bugfender): the remote service can't be had here,
 * so every call writes to logcat.
 */
public class MyBugfender {

    public static class Log {

        public static void d(String tag, String message) {
            android.util.Log.d(tag, "" + message);
        }

        public static void w(String tag, String message) {
            android.util.Log.w(tag, "" + message);
        }

        public static void e(String tag, String message) {
            android.util.Log.e(tag, "" + message);
        }

        public static void e(String tag, String message, Throwable throwable) {
            android.util.Log.e(tag, "" + message, throwable);
        }

        public static void e(String tag, Throwable throwable) {
            android.util.Log.e(tag, "" + throwable, throwable);
        }
    }
}
