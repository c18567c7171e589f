// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseError, which cannot be had here:
// the reason the local database file (see FirebaseDatabase) could not be read.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
