/*
 * Shows a titled message dialog with a single positive button, and the listener runs when that
 * button is pressed.
 */
package uk.co.syrodex.myschoolapp.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    public static void showDialog(Context context, String title, String message, String ok, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ok, listener).show();
    }
}
