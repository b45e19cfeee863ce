// Stand-in for React Native's bridge (the host program):
// the map an event carries to JS.
package com.facebook.react.bridge;

import java.util.TreeMap;

public class WritableMap {
    private final TreeMap<String, Object> values = new TreeMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
