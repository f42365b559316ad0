/*
 * Static helpers that need no Context argument; they reach the application through ActivityThread
 * by reflection.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
  private NetworkUtils() {
  }

  /**
   * The application context. Callers pass none, so it is the one the process's ActivityThread
   * holds.
   */
  static Context getContext() {
    try {
      return (Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (final ReflectiveOperationException e) {
      // A reflection failure becomes an unchecked IllegalStateException, so callers need no try.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns true if the active network is connected.
   */
  public static boolean isOnline() {
    final ConnectivityManager manager =
        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo info = manager.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no active network, which reads as offline.
    return info != null && info.isConnected();
  }
}
