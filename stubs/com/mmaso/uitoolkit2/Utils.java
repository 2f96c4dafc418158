// Stand-in for the outside UI toolkit's helpers (com.mmaso.uitoolkit2, not served by any registry):
// a message dialog and the installed version name.
package com.mmaso.uitoolkit2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public class Utils {

  public static void showMessageDialog(Context context, String message, String title, String ok, DialogInterface.OnClickListener listener) {
    new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ok, listener).show();
  }

  public static String getVersion(Activity activity) {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
