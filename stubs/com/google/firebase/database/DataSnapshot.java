// Replacement for the Firebase Realtime Database's snapshot: the value at a path when it was read.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        // Only casts, unlike Firebase, which converts the value to the class.
        return valueType.cast(value);
    }
}
