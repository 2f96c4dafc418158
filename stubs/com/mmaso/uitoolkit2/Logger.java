// Stand-in for the outside UI toolkit's logger (com.mmaso.uitoolkit2, not served by any registry):
// writes to android.util.Log under one tag.
package com.mmaso.uitoolkit2;

import android.util.Log;

public class Logger {
  private static final String TAG = "MSA";

  public static void logInfo(String message) {
    Log.i(TAG, message);
  }

  public static void logError(String message, Throwable e) {
    Log.e(TAG, message, e);
  }

  public static void logError(Throwable e) {
    Log.e(TAG, String.valueOf(e.getMessage()), e);
  }
}
