// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database, not served):
// writes go to the in-memory store of the stand-in FirebaseDatabase; null removes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public String getKey() { return path.substring(path.lastIndexOf('/') + 1); }

    /** Replaces the node and everything under it; null removes them. */
    public Task<Void> setValue(Object value) {
        database.values.remove(path);
        database.values.keySet().removeIf(key -> key.startsWith(path + "/"));
        // Keeps the object as one value; Firebase splits it into child nodes.
        if (value != null) database.values.put(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        // Writes children one by one; Firebase applies them atomically.
        for (Map.Entry<String, Object> e : update.entrySet()) child(e.getKey()).setValue(e.getValue());
        return Tasks.forResult(null);
    }
}
