// Replacement for the Firebase Realtime Database (a server that can't be had here): one in-memory tree
// per process, its values kept by path, with the listeners on each path.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    final Map<String, Object> values = new HashMap<>();
    final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    List<ValueEventListener> listenersOn(String path) {
        List<ValueEventListener> onPath = listeners.get(path);
        if (onPath == null) {
            onPath = new ArrayList<>();
            listeners.put(path, onPath);
        }
        return onPath;
    }
}
