/*
 * Uses the platform fingerprint service in this order: checkAuthPossible first, then
 * performFingerprintAuth, and cancelFingerprintAuth to stop an attempt. Both of the last two work
 * through one stored CancellationSignal.
 */
package uk.co.syrodex.myschoolapp.app.auth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Fingerprint check over the platform FingerprintManager. checkAuthPossible: 0 possible,
 * 1 no fingerprint service, 2 no hardware, 3 no enrolled fingerprints.
 */
public class FingerprintAuthManager {

    private final FingerprintManager mFingerprintManager;
    /**
     * A new signal is created for each attempt; the field is null before the first attempt and
     * after a cancel.
     */
    private CancellationSignal mCancellationSignal;

    public FingerprintAuthManager(Context context) {
        mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public int checkAuthPossible() {
        // The checks run in this order, so a device with no hardware and no enrolled prints
        // reports 2.
        if (mFingerprintManager == null) return 1;
        if (!mFingerprintManager.isHardwareDetected()) return 2;
        if (!mFingerprintManager.hasEnrolledFingerprints()) return 3;
        return 0;
    }

    public void performFingerprintAuth(FingerprintManager.AuthenticationCallback callback) {
        mCancellationSignal = new CancellationSignal();
        // No crypto object is given, so no key is tied to the result. With a null handler, the
        // callback runs on the main looper.
        mFingerprintManager.authenticate(null, mCancellationSignal, 0, callback, null);
    }

    public void cancelFingerprintAuth() {
        // Does nothing when no attempt is pending.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
