// Stand-in for Firebase Realtime Database (firebase-database, not served). No network: values are
// kept in memory for the life of the process, by path.
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** Every value written, by its full path ("wallpapers/uid"). */
    final Map<String, Object> values = new ConcurrentHashMap<>();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return instance; }

    /**
     * Accepts any path; Firebase rejects ones with . # $ [ ].
     */
    public DatabaseReference getReference(String path) { return new DatabaseReference(this, path); }
}
