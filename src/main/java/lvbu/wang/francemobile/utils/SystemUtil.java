/*
 * Describes the phone for reports: a manufacturer, model and release string, and the first usable
 * local IP address found on its network interfaces.
 */
package lvbu.wang.francemobile.utils;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 手机系统信息
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * 厂商、型号、Android 版本
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * 第一个非回环地址；useIPv4 为 true 时只取 IPv4，否则只取 IPv6。没有时返回 ""
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Loopback addresses are skipped but link-local ones are not. With useIPv4
                    // false the result may therefore be an fe80:: address, and IPv6 strings can
                    // carry a %interface suffix.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A null interface enumeration or a socket error ends up here, and the method returns
            // "".
            e.printStackTrace();
        }
        return "";
    }
}
