// Stand-in for Firebase Realtime Database's com.google.firebase.database.DataSnapshot, which cannot be had here:
// one node of the local JSON database (see FirebaseDatabase). getValue() gives a String, Boolean, Long, Double,
// Map<String, Object> or List<Object> as the JSON holds, null where the node is absent.
package com.google.firebase.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final JsonElement node;

    DataSnapshot(JsonElement node) {
        this.node = node == null ? JsonNull.INSTANCE : node;
    }

    /** The node at a relative path ("a" or "a/b"); an empty node where it is absent. */
    public DataSnapshot child(String path) {
        JsonElement current = node;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                current = childOf(current, segment);
            }
        }
        return new DataSnapshot(current);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonNull()) {
                    children.add(new DataSnapshot(entry.getValue()));
                }
            }
        } else if (node.isJsonArray()) {
            JsonArray array = node.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i).isJsonNull()) {
                    children.add(new DataSnapshot(array.get(i)));
                }
            }
        }
        return children;
    }

    public Object getValue() {
        return toValue(node);
    }

    private static JsonElement childOf(JsonElement parent, String name) {
        if (parent.isJsonObject()) {
            JsonElement child = parent.getAsJsonObject().get(name);
            return child == null ? JsonNull.INSTANCE : child;
        }
        if (parent.isJsonArray()) {
            try {
                int index = Integer.parseInt(name);
                JsonArray array = parent.getAsJsonArray();
                return index >= 0 && index < array.size() ? array.get(index) : JsonNull.INSTANCE;
            } catch (NumberFormatException e) {
                return JsonNull.INSTANCE;
            }
        }
        return JsonNull.INSTANCE;
    }

    private static Object toValue(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                BigDecimal number = primitive.getAsBigDecimal();
                try {
                    return number.longValueExact();
                } catch (ArithmeticException notWhole) {
                    return number.doubleValue();
                }
            }
            return primitive.getAsString();
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }
}
