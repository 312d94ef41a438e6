package com.facebook.react.bridge;

/** Stand-in for React Native's ReadableMap: an object argument from JavaScript. */
public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);
}
