/*
 * Answers whether the device is connected, using the active network reported by the system
 * connectivity service; isOnline gives the same answer.
 */
package at.welrefen.lindeonline.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class NetworkChecker {

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing service or no active network both count as offline.
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }

  public static boolean isOnline(Context context) {
    return isNetworkAvailable(context);
  }
}
