// Stand-in for Firebase Auth's phone sign-in. No SMS is sent: verifyPhoneNumber makes a new random
// 6-digit code under a new verification id, logs it (android.util.Log, tag "PhoneAuthProvider") as
// the SMS the phone would receive, and reports onCodeSent on the main thread. Automatic verification
// never happens. FirebaseAuth.signInWithCredential accepts only the code sent under that id.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Verification id -> {phone number, code sent}. */
    private static final Map<String, String[]> SENT = new HashMap<>();

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    public static final class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        synchronized (SENT) {
            SENT.put(verificationId, new String[]{phoneNumber, code});
        }
        Log.i(TAG, "SMS to " + phoneNumber + ": " + code + " is your verification code");
        new Handler(Looper.getMainLooper()).post(
                () -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** The phone number whose code the credential carries, or null when the code is not the one sent. */
    static String verifiedNumber(PhoneAuthCredential credential) {
        String[] sent;
        synchronized (SENT) {
            sent = SENT.get(credential.verificationId);
        }
        if (sent == null || !sent[1].equals(credential.getSmsCode())) {
            return null;
        }
        return sent[0];
    }
}
