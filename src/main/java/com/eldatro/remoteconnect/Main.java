/*
 * Runs the main screen, which ties together a vehicle-brand picker, the Bluetooth link to an OBD
 * device and remote-workshop access through Firebase. onCreate reads the email and uid that SignIn
 * saved, then wires each widget in a fixed order. The Bluetooth receiver changes the Connect
 * button and the Firebase listener changes the idShare button, so those buttons are looked up by
 * earlier calls. Bluetooth state travels through LocalBroadcastManager on
 * BTService.ACTION_LOCAL_BROADCAST: this activity sends "connection" extras and reads "btStatus"
 * extras. ConnectFlag and idShareFlag decide whether each button starts or undoes its action, and
 * onDestroy removes both listeners.
 */
package com.eldatro.remoteconnect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.macroyau.blue2serial.BluetoothDeviceListDialog;

import java.util.ArrayList;

public class Main extends AppCompatActivity implements BluetoothDeviceListDialog.OnDeviceSelectedListener
{
    /**
     * Parallel lists where index i pairs a drawable name with a display title. addBrand fills them
     * and RV_Adapter reads them, so both must keep the same length and order.
     */
    public ArrayList<String> imageArray = new ArrayList<>();
    public ArrayList<String> titleArray = new ArrayList<>();

    SharedPreferences pref;
    SharedPreferences.Editor prefEditor;
    String UserEmail;
    String userUid;

    /**
     * Request code that onActivityResult uses to recognise the result of the Bluetooth-enable
     * prompt.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    TextView tv_email, tv_vehicle, tv_btConnStatus, tv_rwConnStatus;
    RecyclerView rv_brand;
    AlertDialog alertBrand;
    ImageButton idShare, Connect;
    /**
     * ConnectFlag becomes true only when a status containing "connected:" arrives. idShareFlag
     * becomes true when a workshop request is granted and false when the user resets it. Each flag
     * switches what its button does on the next click.
     */
    Boolean ConnectFlag = false;
    Boolean idShareFlag = false;
    BroadcastReceiver statusReceiver;
    ValueEventListener allowAccessListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_main);

        // Same preferences file and keys that SignIn writes after a successful sign-in. A missing
        // key gives an empty string.
        pref = getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        UserEmail = pref.getString("userEmail","");
        userUid =  pref.getString("userUid","");


        selectVehicleBrand();
        BTConnection();
        searchWorkshop();
        shareEmail();
        BTconnStatus();
        RWconnStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each call pairs with a registration made in onCreate. The Firebase removal uses the same
        // uid path and the listener object returned by addValueEventListener.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        FirebaseDatabase.getInstance().getReference(userUid).child("allowAccessRequest")
                .removeEventListener(allowAccessListener);
    }



    private void RWconnStatus() {
        tv_rwConnStatus = findViewById(R.id.tv_rwConnStatus);
        allowAccess();
    }




    private void allowAccess()
    {

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference(userUid);
        // The value listener fires with the node's current value and again on every change, until
        // onDestroy removes it.
        allowAccessListener = myRef.child("allowAccessRequest").addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String accessRequest = snapshot.getValue(String.class);
                // A missing node gives null and an empty string is ignored, so clearing the
                // request does not change the UI.
                if(accessRequest != null && accessRequest.length()>0)
                {
                    // Only request text containing "@gmail.com" is granted. Any other non-empty
                    // value leaves the access state and UI unchanged.
                    if(accessRequest.contains("@gmail.com"))
                    {
                        //write allowAccess to true, then clear it
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        DatabaseReference myRef = database.getReference(userUid).child("allowAccess");
                        myRef.setValue("true");
                        myRef.setValue("");

                        idShare.setImageResource(R.drawable.ic_share_connected);
                        idShareFlag = true;

                        //change the connection status to green
                        tv_rwConnStatus.setText("Connected to remote work Shop");
                        tv_rwConnStatus.setTextColor(Color.parseColor("#00a10b"));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });
    }





    private void BTconnStatus()
    {

        tv_btConnStatus = findViewById(R.id.connectionStatus);
        BCreceiver();
    }



    private void BCreceiver()
    {

        statusReceiver = new BroadcastReceiver() {


            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Status text sent by BTService under the "btStatus" extra.
                String incomingMessage   = intent.getStringExtra("btStatus");

                // This activity's own outgoing broadcasts use the same action but carry
                // "connection" instead of "btStatus". They arrive here with null and are dropped
                // before any UI changes.
                if(incomingMessage == null)
                    return;

                tv_btConnStatus.setText(incomingMessage);

                // For example, "connected: <device>" turns the status green and marks the link as
                // up. "Disconnected" and any other text both clear the flag and turn it red,
                // because the last two branches act the same.
                if(incomingMessage.contains("connected:"))
                {
                    ConnectFlag = true;
                    Connect.setImageResource(R.drawable.ic_bluetooth_connected);

                    //change the connection status to green
                    tv_btConnStatus.setTextColor(Color.parseColor("#00a10b"));

                }
                else if(incomingMessage.equals("Disconnected"))
                {
                    ConnectFlag = false;
                    Connect.setImageResource(R.drawable.ic_bluetooth);

                    //change the connection status to red
                    tv_btConnStatus.setTextColor(Color.parseColor("#cc0000"));

                } else
                {
                    ConnectFlag = false;
                    Connect.setImageResource(R.drawable.ic_bluetooth);

                    //change the connection status to red
                    tv_btConnStatus.setTextColor(Color.parseColor("#cc0000"));

                }

            }

        };
        // Registered once in onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(BTService.ACTION_LOCAL_BROADCAST));
    }



    private void shareEmail()
    {
       tv_email = findViewById(R.id.tv_email);
       // Shows an empty label if no email was stored.
       tv_email.setText(UserEmail);

       idShare = findViewById(R.id.idShare);
       idShare.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view)
           {
               //share or reset sequence
               if(idShareFlag)
               {
                   //write allowAccess to false, then clear it

                   FirebaseDatabase database = FirebaseDatabase.getInstance();
                   DatabaseReference myRef = database.getReference(userUid).child("allowAccess");
                   myRef.setValue("false");
                   myRef.setValue("");

                   idShare.setImageResource(R.drawable.ic_share);
                   idShareFlag = false;

                   //change the connection status to red
                   tv_rwConnStatus.setText("Disconnected from remote work Shop");
                   tv_rwConnStatus.setTextColor(Color.parseColor("#cc0000"));

               }
               else
               {
                   //this is share sequence
                   String message = "Please check my vehicle for errors my Remote workshop ID is:" +"\r"+ UserEmail ;
                   Intent intent = new Intent(Intent.ACTION_SEND );
                   intent.setType("text/plain");
                   intent.putExtra(Intent.EXTRA_TEXT,message);
                   // The chooser lets the user pick which app sends the plain-text ID message.
                   startActivity(Intent.createChooser(intent,"Share ID"));
               }
           }
       });
    }




    private void searchWorkshop()
    {
        ImageButton rwSearch = findViewById(R.id.rwSearch);
        rwSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A geo URI at 0,0 with a q parameter asks a map app to search for nearby places
                // that match the query text.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=Car workshop");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });


    }




    private void BTConnection()
    {

        Connect = findViewById(R.id.btn_connect);
        Connect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // When connected, the click broadcasts "disconnect" and then stops BTService.
                // Otherwise it starts the enable-and-pick flow.
                if(ConnectFlag)
                {
                    //disconnect from the device
                    sendBroadcastMessage("disconnect");
                    stopService(new Intent(getBaseContext(),BTService.class));
                }
                else
                {
                    //ask the user to enable bluetooth before picking a device
                    Intent intent  = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The answer returns to onActivityResult under REQUEST_ENABLE_BLUETOOTH.
                    startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
                }
            }
        });
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH)
        {
            // If the user declines, nothing starts and ConnectFlag stays false.
            if (resultCode == RESULT_OK)
            {
                //Start BTService
                Intent intent = new Intent(getBaseContext(),BTService.class);
                // The service is started before the device is chosen, ahead of the address message
                // that onBluetoothDeviceSelected sends it.
                startService(intent);

                //Get Mac Address
                showDeviceListDialog();
            }
        }
    }




    private void showDeviceListDialog() {
        // Display dialog for selecting a remote Bluetooth device
        BluetoothDeviceListDialog dialog = new BluetoothDeviceListDialog(this);
        dialog.setOnDeviceSelectedListener(this);
        dialog.setTitle("PAIRED DEVICES\nPair OBD device using phone's bluetooth settings default pair code:1234");
        // Lists only devices already bonded in the phone's Bluetooth settings, which is why the
        // title tells the user to pair there first.
        dialog.setDevices(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        dialog.showAddress(true);
        dialog.show();
    }




    @Override
    public void onBluetoothDeviceSelected(BluetoothDevice device)
    {
        // Connect to the selected remote Bluetooth device

        //store mac address on the shared prefence
        prefEditor.putString("obdMacAddress",device.getAddress());
        // apply() saves the address in the background, so the broadcast below does not wait for
        // the write.
        prefEditor.apply();

        //send a message to BTService
        sendBroadcastMessage("macAddress:"+device.getAddress());
    }




    private void sendBroadcastMessage(String message)
    {
        // A null message is dropped. Messages go out under the "connection" extra, which the
        // status receiver above ignores.
        if (message != null)
        {
            Intent intent = new Intent(BTService.ACTION_LOCAL_BROADCAST);
            intent.putExtra("connection",message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }




    public void selectVehicleBrand()
    {
        addBrand();
        tv_vehicle = findViewById(R.id.tv_vehicle);
        ImageButton ib_vehicle = findViewById(R.id.ib_vehicle);
        ib_vehicle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Main.this is needed because `this` inside the listener is the click listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setTitle("Select your vehicle brand:");
                builder.setMessage("Some vehicle brand have their own specific error codes please specify your vehicle brand");
                // Back and outside taps are disabled, so the dialog closes only through its button
                // or a brand tap in the adapter.
                builder.setCancelable(false);
                View layoutView = getLayoutInflater().inflate(R.layout.activity_c_brand, null);

                rv_brand = layoutView.findViewById(R.id.rv_brand);

                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                builder.setView(layoutView);
                alertBrand = builder.create();

                // Must run after create(), because the adapter receives alertBrand to dismiss it.
                // Each click builds a new dialog and adapter.
                rv_initialize();

                alertBrand.show();

            }
        });
    }




    public void rv_initialize()
    {
        // Shows the brands as a grid with two columns.
        rv_brand.setLayoutManager(new GridLayoutManager(this, 2));
        RV_Adapter rvAdapter = new RV_Adapter(this,imageArray,titleArray,alertBrand,tv_vehicle);
        rv_brand.setAdapter(rvAdapter);

    }




    /**
     * Index 0 pairs "logo" with "Other vehicles", and the ten brands follow in matching order,
     * giving eleven entries in each list. The image names are looked up as drawable resource names
     * by RV_Adapter.
     */
    private void addBrand()
    {
        imageArray.add("logo");
        imageArray.add("brnd_benz");
        imageArray.add("brnd_bmw");
        imageArray.add("brnd_fiat");
        imageArray.add("brnd_ford");
        imageArray.add("brnd_honda");
        imageArray.add("brnd_jeep");
        imageArray.add("brnd_nissan");
        imageArray.add("brnd_toyota");
        imageArray.add("brnd_volkswagen");
        imageArray.add("brnd_volvo");

        titleArray.add("Other vehicles");
        titleArray.add("Benz");
        titleArray.add("BMW");
        titleArray.add("Fiat");
        titleArray.add("Ford");
        titleArray.add("Honda");
        titleArray.add("Jeep");
        titleArray.add("Nissan");
        titleArray.add("Toyota");
        titleArray.add("Volks Wagen");
        titleArray.add("Volvo");
    }
}
