/*
 * Holds two static helpers. One digests the app's signing certificates into a Base64 string. The
 * other writes bytes to app-private storage on a new thread and reports the outcome through
 * SaveFileListener.
 */
package uk.co.syrodex.myschoolapp.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.mmaso.uitoolkit2.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

public class Utils {

    public interface SaveFileListener {
        void onResult(Boolean result);
    }

    /**
     * Base64 SHA digest of the package's signatures; "" when there are none.
     */
    public static String getAppSignKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return "";
            // The JCA name "SHA" selects SHA-1. Every signature is fed into this one digest in
            // array order, so several signatures give a single combined hash.
            MessageDigest md = MessageDigest.getInstance("SHA");
            for (Signature signature : info.signatures) {
                md.update(signature.toByteArray());
            }
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a missing package, yields "" just as having no signatures does,
            // so callers cannot tell the two cases apart.
            Logger.logError("getAppSignKeyHash", e);
            return "";
        }
    }

    /**
     * Writes data to fileName in the app's files dir on a background thread; the listener gets
     * the outcome on that thread.
     */
    public static void saveFileInternalAsync(Context context, byte[] data, String fileName, SaveFileListener listener) {
        // The path is built on the caller's thread, and only the write runs on the new thread.
        File file = new File(context.getFilesDir(), fileName);
        new Thread(() -> {
            boolean result;
            // FileOutputStream replaces any existing file of that name, and try-with-resources
            // closes the stream even when the write fails.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                result = true;
            } catch (Exception e) {
                Logger.logError("saveFileInternalAsync", e);
                result = false;
            }
            listener.onResult(result);
        }).start();
    }
}
