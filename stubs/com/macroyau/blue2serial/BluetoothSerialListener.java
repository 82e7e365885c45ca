// Replacement for blue2serial's listener: what BluetoothSerial reports, on the main thread.
package com.macroyau.blue2serial;

public interface BluetoothSerialListener {

    void onBluetoothNotSupported();

    void onBluetoothDisabled();

    void onBluetoothDeviceDisconnected();

    void onConnectingBluetoothDevice();

    void onBluetoothDeviceConnected(String name, String address);

    void onBluetoothSerialRead(String message);

    void onBluetoothSerialWrite(String message);
}
