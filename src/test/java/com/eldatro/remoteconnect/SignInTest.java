/*
 * Exercises SignIn against stubbed Google sign-in and the Firebase classes the tests use. One test
 * shows that a stored uid matching the signed-in Firebase user skips straight to Main. Another
 * follows a successful Google result through to the database, a stored file, preferences, a toast
 * and Main. The last shows that a cancelled result and a failing credential each end in a toast.
 */
package com.eldatro.remoteconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Builds the result data that the GoogleSignIn stub reads: the email as authAccount and the
     * token as idToken.
     */
    private static Intent account(String email, String idToken) {
        return new Intent().putExtra("authAccount", email).putExtra("idToken", idToken);
    }

    private static String opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void showsGoogleButtonUnlessTheStoredUserIsSignedIn() {
        Activity signIn = Robolectric.setupActivity(SignIn.class);
        SignInButton button = signIn.findViewById(R.id.gs_sign_in);
        // The stub button labels itself Sign in, so this text shows that SignIn sets its own
        // label.
        assertEquals("Sign in with Google", ((TextView) button.getChildAt(0)).getText().toString());
        assertEquals(null, opened(signIn));

        // Signing in directly and storing the same uid gives the state in which SignIn must open
        // Main and finish without showing the button.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("kept@gmail.com", null));
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE).edit()
                .putString("userUid", FirebaseAuth.getInstance().getCurrentUser().getUid()).commit();
        signIn = Robolectric.setupActivity(SignIn.class);
        assertEquals(Main.class.getName(), opened(signIn));
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signsInWithGoogleAndSavesTheAccount() throws Exception {
        Activity signIn = Robolectric.setupActivity(SignIn.class);
        signIn.findViewById(R.id.gs_sign_in).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);

        shadowOf(signIn).receiveResult(chooser.intent, Activity.RESULT_OK, account("driver@gmail.com", "driver@gmail.com"));
        // The Task stub posts its listeners to the main looper, so it is idled before the results
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("driver@gmail.com", TestDatabase.valueAt(uid + "/UserEmail"));
        // The sign-in is expected to leave a file named after the email under the temp folder,
        // holding the new uid.
        File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/driver@gmail.com.txt");
        assertEquals(uid, new String(Files.readAllBytes(stored.toPath())));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(uid, app.getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE).getString("userUid", ""));
        assertEquals("driver@gmail.com", app.getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE).getString("userEmail", ""));
        assertEquals("signIn success", ShadowToast.getTextOfLatestToast());
        assertEquals(Main.class.getName(), opened(signIn));
    }

    @Test
    public void toastsWhenTheSignInOrTheCredentialFails() {
        Activity signIn = Robolectric.setupActivity(SignIn.class);
        signIn.findViewById(R.id.gs_sign_in).performClick();
        // The start for a result is taken as a plain started activity, and its intent is replayed
        // for both results below.
        Intent chooser = shadowOf(signIn).getNextStartedActivity();

        // No data means no account, which the stub turns into status 12501; the toast shows up
        // without idling the looper.
        shadowOf(signIn).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("signIn failed :12501", ShadowToast.getTextOfLatestToast());

        // A null id token makes the Firebase sign-in fail, so the user stays on SignIn.
        shadowOf(signIn).receiveResult(chooser, Activity.RESULT_OK, account("driver@gmail.com", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(null, opened(signIn));
    }
}
