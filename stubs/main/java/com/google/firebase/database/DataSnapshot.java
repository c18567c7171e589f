// Stand-in for Firebase Realtime Database's com.google.firebase.database.DataSnapshot, which cannot be had here:
// one node of the local JSON database (see FirebaseDatabase). getValue() gives a leaf's text (a String, or a
// Boolean or Number as the JSON holds it), null where the node is absent or not a leaf.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final JsonElement node;

    DataSnapshot(JsonElement node) {
        this.node = node == null ? JsonNull.INSTANCE : node;
    }

    /** The child node of that name; an empty node where it is absent. */
    public DataSnapshot child(String name) {
        return new DataSnapshot(node.isJsonObject() ? node.getAsJsonObject().get(name) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        if (!node.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = node.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        return primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
    }
}
