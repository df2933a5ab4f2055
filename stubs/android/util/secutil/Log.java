/*
 * Stand-in for the device's android.util.secutil.Log, a platform class outside the public SDK.
 * secD writes a debug message, passed on to android.util.Log.d.
 */
package android.util.secutil;

public final class Log {

    private Log() {
    }

    public static int secD(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
