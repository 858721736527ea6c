package g5e.pushwoosh.internal.utils;

/**
 * The in-app messages' log, to logcat.
 */
public class Log {

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

}
