// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: the failure of a sign-in
// with a code that is not the one sent under that verification id.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
