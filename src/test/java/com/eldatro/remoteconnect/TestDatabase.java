package com.eldatro.remoteconnect;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the database the app runs on, as the remote workshop would. */
class TestDatabase {

    /** The value at path now, then each value it takes from here on. */
    static List<String> record(String path) {
        // The listener is never removed, so the list keeps growing for the rest of the test.
        final List<String> values = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                values.add(snapshot.getValue(String.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return values;
    }

    /**
     * Reads index 0 at once, so the current value must be delivered while the listener is added. A
     * missing path gives null.
     */
    static String valueAt(String path) {
        return record(path).get(0);
    }

    static void write(String path, String value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }
}
