// Replacement for the Firebase Realtime Database's reference: one path of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Objects;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("^/+|/+$", "");
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        if (Objects.equals(database.values.get(path), value)) {
            return;
        }
        database.values.put(path, value);
        // Only listeners on this exact path are called, synchronously; real Firebase also notifies
        // listeners on ancestor paths, asynchronously.
        for (ValueEventListener listener : new ArrayList<>(database.listenersOn(path))) {
            listener.onDataChange(new DataSnapshot(value));
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listenersOn(path).add(listener);
        listener.onDataChange(new DataSnapshot(database.values.get(path)));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listenersOn(path).remove(listener);
    }
}
