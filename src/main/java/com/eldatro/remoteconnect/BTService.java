/*
 * Runs as a foreground service that bridges a Bluetooth serial link to Firebase Realtime Database
 * nodes under the stored userUid. Commands written to obdWrite are sent over the serial link with
 * a carriage return appended, and the node is then cleared. Serial replies are buffered until a
 * '>' prompt arrives and are then written to obdRead. Connection events set BTStatus, are sent as
 * local broadcasts and are spoken aloud. Local broadcasts on the same action ask the service to
 * connect to a given MAC address or to disconnect.
 */
package com.eldatro.remoteconnect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.macroyau.blue2serial.BluetoothSerial;
import com.macroyau.blue2serial.BluetoothSerialListener;

import java.util.Locale;

/**
 * Registers itself as the serial listener, so the callbacks below run for the BluetoothSerial
 * created in BTconnection.
 */
public class BTService extends Service implements BluetoothSerialListener {

    FirebaseDatabase database;
    DatabaseReference myRefStatus, myRefObdWrite, myRefObdRead;
    private BluetoothSerial BTSerial;

    SharedPreferences pref;
    public static final String ACTION_LOCAL_BROADCAST = "LocalBroadcast";

    /**
     * Set true only by the connected callback and false on disconnect or Bluetooth disabled;
     * writeToOBD drops commands while it is false.
     */
    Boolean connFlag = false;

    String obdMacAddress,userUid;
    TextToSpeech tts;

    BroadcastReceiver statusReceiver;
    ValueEventListener obdWriteListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every start rereads preferences and rebuilds the references, speech engine and serial link,
     * releasing those of the previous start. The references are under the stored userUid, which
     * defaults to an empty string.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        pref = getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE);
        obdMacAddress=pref.getString("obdMacAddress",null);
        userUid=pref.getString("userUid","");
        // Each start adds a new obdWrite listener in writeToOBD, so the previous one is removed
        // first; otherwise repeated starts would stack listeners and send each command several
        // times.
        if (obdWriteListener != null)
            myRefObdWrite.removeEventListener(obdWriteListener);
        database = FirebaseDatabase.getInstance();
        myRefStatus = database.getReference(userUid).child("BTStatus");
        myRefObdWrite = database.getReference(userUid).child("obdWrite");
        myRefObdRead = database.getReference(userUid).child("obdRead");
        textToSpeech();
        BTconnection();
        writeToOBD();
        // Asks the system to recreate the service if it is killed, which reruns this method.
        return  START_STICKY;
    }

    private void textToSpeech() {
        if (tts != null)
            tts.shutdown();
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                }
            }
        });
    }
    private void BTconnection() {
        // The old link is stopped before its object is replaced, so two serial objects are not
        // left holding the device.
        if (BTSerial != null && BTSerial.isConnected())
            BTSerial.stop();
        BTSerial= new BluetoothSerial(this, this);
        BTSerial.setup();
        if (BTSerial.checkBluetooth() && BTSerial.isBluetoothEnabled()) {
            if (!BTSerial.isConnected()) {
                BTSerial.start();
                // The receiver is registered only when Bluetooth is present, enabled and not yet
                // connected, so without Bluetooth no connect or disconnect requests are handled.
                BCreceiver();
            }
        }

    }
    private void BCreceiver(){
        // Drops the receiver from a previous start before a new one replaces it, so one request is
        // not handled twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
         statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String dataSent = intent.getStringExtra("connection");
                // Status broadcasts from sendBroadcastMessage use the same action but carry
                // "btStatus" instead of "connection", so this receiver also gets them and returns
                // here.
                if (dataSent == null) {
                    return;
                }
                if(dataSent.equals("disconnect")) {
                    if (BTSerial.isConnected())
                        BTSerial.stop();
                }else
                if (dataSent.contains("macAddress:")) {
                    if(!BTSerial.isConnected()) {
                        // Whatever follows the prefix is the address, for example "macAddress:XX"
                        // connects to "XX"; a new request while connected only shows a toast.
                        obdMacAddress=dataSent.replace("macAddress:", "");
                        BTSerial.connect(obdMacAddress);
                    }
                    else
                        Toast.makeText(context, "already connected", Toast.LENGTH_LONG).show();
                }
            }
        };


        LocalBroadcastManager.getInstance(this).registerReceiver(
                statusReceiver, new IntentFilter(ACTION_LOCAL_BROADCAST
                ));
    }


    @Override
    public void onBluetoothDeviceConnected(String name, String address) {
        connFlag = true;

        sendBroadcastMessage("connected:"+name);
        Toast.makeText(this, "Connected" , Toast.LENGTH_SHORT).show();
        myRefStatus.setValue("Connected");

        tts.speak("Connected", TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        connFlag = false;
        tts.speak("Disconnected", TextToSpeech.QUEUE_FLUSH, null);

        sendBroadcastMessage("Disconnected");
        myRefStatus.setValue("Disconnected");
    }

    @Override
    public void onConnectingBluetoothDevice() {

        sendBroadcastMessage("connecting...");
        myRefStatus.setValue("connecting...");
    }

    /**
     * Status strings go out under the "btStatus" extra on ACTION_LOCAL_BROADCAST for any local
     * listener.
     */
    private void sendBroadcastMessage(String msg) {
        if (msg != null ) {
            Intent intent = new Intent(ACTION_LOCAL_BROADCAST);
            intent.putExtra("btStatus", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    private void writeToOBD(){
        obdWriteListener = myRefObdWrite.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String command = snapshot.getValue(String.class);
                if( command != null && command.length() > 0)
                {
                    // A command that arrives while not connected is skipped and stays in obdWrite,
                    // since only a completed serial write clears it.
                    if(!connFlag)
                        return;

                    // The carriage return ends the command line for the device.
                    BTSerial.write(command+"\r");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    public void onBluetoothSerialWrite(String message) {
        // Clearing obdWrite fires onDataChange again with "", which the length check there
        // ignores, so the same command is not resent.
        myRefObdWrite.setValue("");
    }
    /**
     * Holds partial replies between reads; emptied after each complete reply is published.
     */
    String msgReceived ="";

    /**
     * Accumulates replies across reads; a reply is complete only once the '>' prompt arrives.
     * Partial chunks without '>' stay in msgReceived until a later read adds it.
     */
    @Override
    public void onBluetoothSerialRead(String message) {
        // Buffer incoming data until the '>' prompt marks the end of a response
        msgReceived=msgReceived+message;
        // Line breaks are stripped as chunks arrive, so a reply split over reads joins into one
        // line.
        msgReceived=msgReceived.replace("\r","");
        msgReceived=msgReceived.replace("\n","");

        // Example: reads "AB C" then "D\r>" give "AB CD>"; the '>' and spaces are removed and
        // "ABCD" is written to obdRead.
        if (msgReceived.contains(">")){
            msgReceived=msgReceived.replace(">","");
            msgReceived=msgReceived.replace(" ","");
            msgReceived=msgReceived.trim();
            myRefObdRead.setValue(msgReceived);
            msgReceived="";

        }


    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent = new Intent(this, Main.class);
        // Tapping the notification opens Main.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager mNotificationManager =
                (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the "default" channel is created
        // only if it is missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                mNotificationManager != null && mNotificationManager.getNotificationChannel("default") == null) {
            NotificationChannel channel = new NotificationChannel("default","OBD-W",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        // onCreate runs once per service instance, so the service goes into the foreground once,
        // while later starts only rerun onStartCommand.
        startForeground(1337, new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("Service started")
                .setContentText("BT connection")
                .setContentIntent(pendingIntent).build());
    }

    @Override
    public void onBluetoothDisabled() {
        // Stops command writes without touching the status node.
        connFlag = false;
        Toast.makeText(this, "Bluetooth disabled" , Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBluetoothNotSupported() {
        // A service has no window for a dialog: the message is a toast, and the service quits.
        Toast.makeText(this, "no_bluetooth", Toast.LENGTH_LONG).show();
        stopSelf();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver, the database listener, the serial link and the speech engine set
        // up in onStartCommand.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                statusReceiver);
        myRefObdWrite.removeEventListener(obdWriteListener);
        if (BTSerial.isConnected())
            BTSerial.stop();
        tts.shutdown();
    }
}
