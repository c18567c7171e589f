// Stand-in for Firebase Realtime Database's com.google.firebase.database.ValueEventListener, which cannot be had here.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
