// Stand-in for Firebase Auth's FirebaseUser: a user signed in by phone number. The uid follows from
// the number; an ID token is a fresh random string made from the uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return CompletedTask.success(new GetTokenResult(uid + "." + UUID.randomUUID()));
    }
}
