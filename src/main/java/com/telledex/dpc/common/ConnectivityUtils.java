/*
 * Reports whether the active network uses any listed transport type. Only the transport is tested,
 * not whether the network has internet capability or is validated. Newer transports are checked
 * only on SDK levels at or above their gate.
 */
package com.telledex.dpc.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

public class ConnectivityUtils {

    public static boolean hasNetworkConnection(Context context) {

        boolean haveConnection = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();

        // No active network gives false, and so do null capabilities.
        if (network != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);

            haveConnection = (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)));

            // Each later block runs only if nothing has matched yet, and each has a minimum SDK
            // level: O for Wi-Fi Aware, S for LoWPAN and USB, and UPSIDE_DOWN_CAKE for Thread.
            if (!haveConnection)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    haveConnection = (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)));

            if (!haveConnection)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    haveConnection = (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)
                            || nc.hasTransport(NetworkCapabilities.TRANSPORT_USB)));

            if (!haveConnection)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    haveConnection = (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_THREAD)));
        }

        return haveConnection;
    }

}
