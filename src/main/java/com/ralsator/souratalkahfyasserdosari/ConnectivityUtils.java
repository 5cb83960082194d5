package com.ralsator.souratalkahfyasserdosari;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context: a network is there when an interface other than loopback is up.
 */
public final class ConnectivityUtils {
    /**
     * Only an interface being up counts; whether a server can be reached is not checked. A listing
     * error reads as offline.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when none are found.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Downloaded files are kept on external storage, so they can be used while it is mounted. */
    public static boolean canUseCache() {
        return StorageUtils.isExternalStorageAvailable();
    }

    public static boolean canDownload() {
        return isOnline() && canUseCache();
    }
}
