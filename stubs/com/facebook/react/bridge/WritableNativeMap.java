/*
 * Unlike React Native's natively backed map, this is a Java LinkedHashMap.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** Stand-in for React Native's WritableNativeMap, kept in a Java map. */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }
}
