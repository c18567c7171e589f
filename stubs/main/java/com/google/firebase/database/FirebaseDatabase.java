// Stand-in for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase, which cannot be had here.
// A small local replacement: the database is a JSON file whose absolute path is given by the Java system property
// "firebase.database.file" (FirebaseDatabase.getInstance() takes no Context, so a system property is the setting).
// The file is read (with Gson) each time a listener is added. No property, no file or an unreadable file: the
// database is empty, so every node is empty (no children, getValue() null).
package com.google.firebase.database;

public class FirebaseDatabase {

    /** System property naming the JSON file that holds the database. */
    public static final String DATABASE_FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
