// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseReference, which cannot be had
// here. addValueEventListener reads the node at this reference's path from the JSON file named by the system
// property "firebase.database.file" (see FirebaseDatabase) and hands it to the listener on the main looper;
// a missing file or path gives an empty node; a file that cannot be read or parsed reports onCancelled.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        DataSnapshot snapshot = null;
        DatabaseError error = null;
        try {
            snapshot = new DataSnapshot(readRoot()).child(path);
        } catch (Exception e) {
            error = new DatabaseError(e.toString());
        }
        final DataSnapshot result = snapshot;
        final DatabaseError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.onCancelled(failure);
                } else {
                    listener.onDataChange(result);
                }
            }
        });
        return listener;
    }

    private static JsonElement readRoot() throws Exception {
        String fileName = System.getProperty(FirebaseDatabase.DATABASE_FILE_PROPERTY);
        if (fileName == null || fileName.isEmpty()) {
            return JsonNull.INSTANCE;
        }
        File file = new File(fileName);
        if (!file.isFile()) {
            return JsonNull.INSTANCE;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }
}
