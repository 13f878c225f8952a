// Stand-in for Firebase Cloud Messaging's RemoteMessage: getData() gives the message's string
// extras as a map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
