// Replacement for blue2serial's device list dialog: lists the given devices by name (and address when
// asked) and hands the chosen one to its listener.
package com.macroyau.blue2serial;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceListDialog {

    public interface OnDeviceSelectedListener {

        void onBluetoothDeviceSelected(BluetoothDevice device);
    }

    private final Context context;
    private String title;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private boolean showAddress;
    private OnDeviceSelectedListener listener;

    public BluetoothDeviceListDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDevices(Set<BluetoothDevice> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
    }

    public void showAddress(boolean showAddress) {
        this.showAddress = showAddress;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        String[] items = new String[devices.size()];
        for (int i = 0; i < items.length; i++) {
            BluetoothDevice device = devices.get(i);
            items[i] = device.getName() + (showAddress ? "\n" + device.getAddress() : "");
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onBluetoothDeviceSelected(devices.get(which));
                    }
                })
                .show();
    }
}
