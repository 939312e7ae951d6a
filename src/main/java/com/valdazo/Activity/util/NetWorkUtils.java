/*
 * Asks the system ConnectivityManager for the active network and reports whether one exists and is
 * marked available, as a single stateless static check.
 */
package com.valdazo.Activity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

    /**
     * Returns whether an active network is available.
     */
    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so null is checked before
        // isAvailable is read; either failing gives false.
        if (activeInfo != null && activeInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }

    }

}
