// Replacement for blue2serial's BluetoothSerial: a text link to a device's serial-port (RFCOMM) service
// over Android's Bluetooth API, reporting to its listener on the main thread.
package com.macroyau.blue2serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothSerial {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSerialListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;

    public BluetoothSerial(Context context, BluetoothSerialListener listener) {
        this.listener = listener;
    }

    public void setup() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.onBluetoothNotSupported();
        } else if (!adapter.isEnabled()) {
            listener.onBluetoothDisabled();
        }
    }

    public boolean checkBluetooth() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void start() {
        // Nothing to listen for: this link is only ever opened from the phone's side by connect().
    }

    public void connect(final String address) {
        listener.onConnectingBluetoothDevice();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket link = null;
                boolean opened = false;
                try {
                    link = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    link.connect();
                    opened = true;
                    opened(link, device.getName(), address);
                    InputStream in = link.getInputStream();
                    byte[] buffer = new byte[1024];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        read(link, new String(buffer, 0, count));
                    }
                } catch (IOException e) {
                    // the link failed, or stop() closed it
                }
                closed(link, opened);
            }
        }).start();
    }

    private void opened(final BluetoothSocket link, final String name, final String address) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                socket = link;
                listener.onBluetoothDeviceConnected(name, address);
            }
        });
    }

    private void read(final BluetoothSocket link, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socket == link) {
                    listener.onBluetoothSerialRead(text);
                }
            }
        });
    }

    /** Reports a link that failed to open, or one that closed while current; stop() reports its own. */
    private void closed(final BluetoothSocket link, final boolean opened) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socket == link || !opened) {
                    socket = null;
                    listener.onBluetoothDeviceDisconnected();
                }
            }
        });
    }

    public void write(String text) {
        try {
            socket.getOutputStream().write(text.getBytes());
            listener.onBluetoothSerialWrite(text);
        } catch (IOException e) {
            stop();
        }
    }

    public void stop() {
        BluetoothSocket link = socket;
        socket = null;
        try {
            link.close();
        } catch (IOException e) {
            // closed already
        }
        listener.onBluetoothDeviceDisconnected();
    }
}
