/*
 * Checks the Main screen of a signed-in user through Robolectric, with openMain, imageOf and text
 * shared with BTServiceTest. Each test uses its own uid, so database paths written by one test do
 * not feed another. The tests cover the stored email, the brand picker, the map search, the share
 * intent, and remote workshop access driven by database writes. The last test checks that a
 * destroyed screen stops reacting to broadcasts and database changes.
 */
package com.eldatro.remoteconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Opens the main screen as a sign-in of email under uid leaves it. */
    static Activity openMain(String email, String uid) {
        // commit writes synchronously, so Main finds the email and uid when setupActivity runs its
        // creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE).edit()
                .putString("userEmail", email).putString("userUid", uid).commit();
        return Robolectric.setupActivity(Main.class);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icons can be compared
     * by id.
     */
    static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsTheStoredEmail() {
        Activity main = openMain("driver@gmail.com", "uid-email");
        assertEquals("driver@gmail.com", text(main, R.id.tv_email).getText().toString());
    }

    @Test
    public void picksTheVehicleBrandFromTheDialog() {
        Activity main = openMain("driver@gmail.com", "uid-brand");
        main.findViewById(R.id.ib_vehicle).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select your vehicle brand:", shadowOf(dialog).getTitle().toString());
        // Confirming without choosing closes the dialog and leaves the label as Vehicle brand; the
        // looper is idled so the posted dismissal runs before isShowing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Vehicle brand", text(main, R.id.tv_vehicle).getText().toString());

        main.findViewById(R.id.ib_vehicle).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView brands = dialog.findViewById(R.id.rv_brand);
        // The RecyclerView stub creates every item up front as a GridLayout child, so the child
        // count is the full 11 brands and the column count is the layout manager's span of 2;
        // child 2 is the third brand, BMW.
        assertEquals(11, brands.getChildCount());
        assertEquals(2, brands.getColumnCount());
        ViewGroup bmw = (ViewGroup) brands.getChildAt(2);
        assertEquals("BMW", ((TextView) bmw.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(R.drawable.brnd_bmw,
                shadowOf(((ImageView) bmw.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
        // Clicking a brand stores it under the uid in the database, shows it on the screen and
        // closes the dialog.
        bmw.performClick();
        assertEquals("BMW", TestDatabase.valueAt("uid-brand/brand"));
        assertEquals("BMW", text(main, R.id.tv_vehicle).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchesForAWorkshopOnTheMap() {
        Activity main = openMain("driver@gmail.com", "uid-search");
        main.findViewById(R.id.rwSearch).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=Car workshop", map.getData().toString());
    }

    @Test
    public void sharesTheIdWhileNoWorkshopIsConnected() {
        Activity main = openMain("driver@gmail.com", "uid-share");
        // A fresh uid has no workshop connected, so clicking share opens a chooser wrapping a
        // plain-text ACTION_SEND whose text ends with the user's email.
        main.findViewById(R.id.idShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Share ID", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("driver@gmail.com"));
    }

    @Test
    public void grantsAndEndsRemoteWorkshopAccess() {
        Activity main = openMain("driver@gmail.com", "uid-access");
        // record starts with the current value, null here, then grows by one entry for each
        // change.
        List<String> allowAccess = TestDatabase.record("uid-access/allowAccess");
        TextView status = text(main, R.id.tv_rwConnStatus);

        // A request from this address must write nothing to allowAccess and leave the status
        // empty.
        TestDatabase.write("uid-access/allowAccessRequest", "shop@example.com");
        assertEquals(1, allowAccess.size());
        assertEquals("", status.getText().toString());

        TestDatabase.write("uid-access/allowAccessRequest", "shop@gmail.com");
        // Accepting the request writes true and then an empty string, turns the share icon to
        // connected and shows the green status.
        assertEquals(Arrays.asList(null, "true", ""), allowAccess);
        assertEquals(R.drawable.ic_share_connected, imageOf(main, R.id.idShare));
        assertEquals("Connected to remote work Shop", status.getText().toString());
        assertEquals(Color.parseColor("#00a10b"), status.getCurrentTextColor());

        // While connected, clicking share ends the access, writing false and then an empty string,
        // and opens no share chooser.
        main.findViewById(R.id.idShare).performClick();
        assertEquals(Arrays.asList(null, "true", "", "false", ""), allowAccess);
        assertEquals(R.drawable.ic_share, imageOf(main, R.id.idShare));
        assertEquals("Disconnected from remote work Shop", status.getText().toString());
        assertEquals(Color.parseColor("#cc0000"), status.getCurrentTextColor());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDestroyedScreenNoLongerFollowsTheLinkOrTheWorkshop() {
        Activity main = openMain("driver@gmail.com", "uid-destroy");
        // The second screen reads the same stored uid but is destroyed at once, so it must have
        // dropped its broadcast receiver and database listener.
        Activity destroyed = Robolectric.buildActivity(Main.class).setup().destroy().get();
        // The stub broadcast manager delivers synchronously, so the assertions below can follow
        // directly.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(BTService.ACTION_LOCAL_BROADCAST).putExtra("btStatus", "connected:OBDII"));
        TestDatabase.write("uid-destroy/allowAccessRequest", "shop@gmail.com");
        assertEquals("connected:OBDII", text(main, R.id.connectionStatus).getText().toString());
        assertEquals("Connected to remote work Shop", text(main, R.id.tv_rwConnStatus).getText().toString());
        assertEquals("", text(destroyed, R.id.connectionStatus).getText().toString());
        assertEquals("", text(destroyed, R.id.tv_rwConnStatus).getText().toString());
    }
}
