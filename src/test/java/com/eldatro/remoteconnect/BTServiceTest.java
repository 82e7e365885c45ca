/*
 * Drives BTService against Robolectric's shadow Bluetooth adapter, with one device named OBDII
 * bonded before every test. The connect helper goes through the Main screen: the connect button,
 * the enable-Bluetooth request, the service start, the first dialog item, then polling until the
 * status leaves connecting. Tests then check the screen, preferences, database and speech, and
 * relay OBD commands from the database to the socket and replies back. They also check that
 * stopping, destroying or restarting the service closes the socket and reports Disconnected.
 */
package com.eldatro.remoteconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BTServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothAdapter adapter;
    private Activity main;
    private TextView status;
    private ServiceController<BTService> service;

    /**
     * Runs before each test, so every test sees an enabled adapter with exactly one bonded device,
     * with the permissions already granted to the application.
     */
    @Before
    public void pairAdapter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Connects the main screen of a user signed in as uid to the paired adapter, starting the service starts times. */
    private void connect(String uid, int starts) {
        main = MainTest.openMain("driver@gmail.com", uid);
        status = main.findViewById(R.id.connectionStatus);
        main.findViewById(R.id.btn_connect).performClick();
        // Clicking connect must ask for Bluetooth to be enabled with request code 1; answering
        // RESULT_OK is what leads Main to start the service taken on the next line.
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(1, enable.requestCode);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Robolectric only records the start, so the test builds the service from the intent Main
        // sent and runs create; start commands are delivered separately below.
        service = Robolectric.buildService(BTService.class, shadowOf(main).getNextStartedService()).create();
        // start doubles as the startId, and each start must shut down the TextToSpeech left by the
        // one before it; with starts 2 the second start releases the first one's speech.
        for (int start = 1; start <= starts; start++) {
            TextToSpeech previous = service.get().tts;
            service.startCommand(0, start);
            assertTrue(previous == null || shadowOf(previous).isShutdown());
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("connecting...", status.getText().toString());
        // Polls for up to 500 rounds of 10 ms, about five seconds, and stops early once the status
        // no longer starts with connecting; a timeout is caught by the caller's own assertions.
        for (int i = 0; i < 500 && status.getText().toString().startsWith("connecting"); i++) {
            idle(10);
        }
    }

    /**
     * The sleep lets work on other threads progress, then idle runs whatever they posted to the
     * paused main looper; an interrupt fails the test instead of being swallowed.
     */
    private static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reading consumes the sink, so each call returns only bytes written since the last call, or
     * an empty string if there are none.
     */
    private String sent() throws Exception {
        InputStream sink = shadowOf(adapterSocket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    private BluetoothSocket adapterSocket() throws Exception {
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void connectsToThePairedAdapter() {
        connect("uid-connect", 1);
        assertEquals(ADDRESS, main.getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE)
                .getString("obdMacAddress", null));
        assertEquals("connected:OBDII", status.getText().toString());
        assertEquals(Color.parseColor("#00a10b"), status.getCurrentTextColor());
        assertEquals(R.drawable.ic_bluetooth_connected, MainTest.imageOf(main, R.id.btn_connect));
        assertEquals("Connected", TestDatabase.valueAt("uid-connect/BTStatus"));
        assertEquals("Connected", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void disconnectsAndStopsTheService() throws Exception {
        connect("uid-disconnect", 1);
        main.findViewById(R.id.btn_connect).performClick();
        // A second click asks to stop BTService; Robolectric only records the stop, so the test
        // destroys the service itself to run its teardown.
        assertEquals(BTService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(adapterSocket().isConnected());
        assertEquals("Disconnected", status.getText().toString());
        assertEquals(Color.parseColor("#cc0000"), status.getCurrentTextColor());
        assertEquals(R.drawable.ic_bluetooth, MainTest.imageOf(main, R.id.btn_connect));
        assertEquals("Disconnected", TestDatabase.valueAt("uid-disconnect/BTStatus"));
    }

    @Test
    public void relaysObdCommandsAndReplies() throws Exception {
        // This command is written before the link exists and must never reach the socket: sent
        // below returns exactly the later 010C with a carriage return.
        TestDatabase.write("uid-relay/obdWrite", "0100");
        connect("uid-relay", 1);
        TestDatabase.write("uid-relay/obdWrite", "010C");
        assertEquals("010C\r", sent());
        assertEquals("", TestDatabase.valueAt("uid-relay/obdWrite"));

        // A reply without the closing > prompt is held back, so obdRead is still absent after 100
        // ms.
        shadowOf(adapterSocket()).getInputStreamFeeder().write("41 0C 1A F8\r".getBytes());
        idle(100);
        assertEquals(null, TestDatabase.valueAt("uid-relay/obdRead"));
        // The prompt completes the reply, which is stored with spaces, carriage returns and the
        // prompt removed: 41 0C 1A F8 becomes 410C1AF8.
        shadowOf(adapterSocket()).getInputStreamFeeder().write("\r>".getBytes());
        for (int i = 0; i < 500 && TestDatabase.valueAt("uid-relay/obdRead") == null; i++) {
            idle(10);
        }
        assertEquals("410C1AF8", TestDatabase.valueAt("uid-relay/obdRead"));
    }

    @Test
    public void aRepeatedStartSendsOnceAndDestroyReleasesTheLinkAndSpeech() throws Exception {
        // With two starts, one database write still yields a single 010C\r, so the command is sent
        // once, not once per start; selecting the connected device again only adds one toast.
        connect("uid-restart", 2);
        TestDatabase.write("uid-restart/obdWrite", "010C");
        assertEquals("010C\r", sent());
        int toasts = ShadowToast.shownToastCount();
        ((Main) main).onBluetoothDeviceSelected(adapter.getRemoteDevice(ADDRESS));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        TextToSpeech speech = service.get().tts;
        service.destroy();
        assertTrue(shadowOf(speech).isShutdown());
        assertFalse(adapterSocket().isConnected());
        assertEquals("Disconnected", TestDatabase.valueAt("uid-restart/BTStatus"));
    }

    @Test
    public void aStartWhileConnectedReleasesTheLink() throws Exception {
        connect("uid-reconnect", 1);
        // Another start command while connected must close the socket and report Disconnected.
        service.startCommand(0, 2);
        assertFalse(adapterSocket().isConnected());
        assertEquals("Disconnected", TestDatabase.valueAt("uid-reconnect/BTStatus"));
    }

    @Test
    public void runsInTheForegroundAndReportsMissingBluetooth() {
        // Built without an intent and only created, the service must already run in the foreground
        // with this notification, whose tap opens Main.
        service = Robolectric.buildService(BTService.class).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Service started", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("BT connection", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", notification.getChannelId());
        assertEquals(Main.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // With the adapter disabled a start only toasts; with Bluetooth marked unsupported the
        // service toasts no_bluetooth and stops itself.
        shadowOf(adapter).setEnabled(false);
        service.startCommand(0, 1);
        assertEquals("Bluetooth disabled", ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BTService unsupported = Robolectric.buildService(BTService.class).create().startCommand(0, 1).get();
        assertEquals("no_bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(unsupported).isStoppedBySelf());
    }
}
