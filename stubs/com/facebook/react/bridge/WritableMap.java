package com.facebook.react.bridge;

/** Stand-in for React Native's WritableMap: an object that goes to JavaScript. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);
}
