/*
 * Tracks whether the device has a network, kept in the public static NETWORK flag. The flag is set
 * once when the class loads, changed by a default-network callback, and rewritten on every
 * isNetworkEnable call. isNetworkAvailable is only an alias for that call.
 */
package lvbu.wang.francemobile.ping.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import lvbu.wang.francemobile.core.App;

/**
 * 网络状态工具。NETWORK 为当前是否有网络：类加载时取一次，之后由系统的网络回调和每次检查更新
 */
public final class NetWorkUtil {

    public static boolean NETWORK = true;

    static {
        // The static block runs once, when the class loads; if App has no instance yet, NETWORK
        // keeps its default true, no callback is registered, and only later isNetworkEnable calls
        // update it.
        if (App.getInstance() != null) {
            NETWORK = isNetworkEnable(App.getInstance());
            ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // registerDefaultNetworkCallback needs API 24; onAvailable and onLost fire on a
                // system callback thread, not the UI thread.
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        NETWORK = true;
                    }

                    @Override
                    public void onLost(Network network) {
                        NETWORK = false;
                    }
                });
            }
        }
    }

    private NetWorkUtil() {
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Writes the shared flag as a side effect, so every check also refreshes NETWORK for code
        // that reads the field directly; a missing ConnectivityManager counts as no network.
        NETWORK = info != null && info.isConnected();
        return NETWORK;
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkEnable(context);
    }
}
