// Stand-in for Firebase Auth (a sign-in service, not rebuilt). A Google credential with a non-empty
// id token signs in; this stand-in's id token names the account's email, and the uid is derived from it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)
                || credential.idToken == null || credential.idToken.isEmpty()) {
            // Firebase fails with FirebaseAuthInvalidCredentialsException instead.
            return new Task<>(null, new IllegalArgumentException("The credential is malformed"));
        }
        // Firebase verifies the token with its server; here any non-empty token signs in.
        String uid = UUID.nameUUIDFromBytes(credential.idToken.getBytes()).toString().replace("-", "");
        currentUser = new FirebaseUser(uid, credential.idToken);
        return new Task<>(new AuthResult(), null);
    }
}
