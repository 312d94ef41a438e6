package com.facebook.react.bridge;

/** Stand-in for React Native's ReadableArray: an array argument from JavaScript. */
public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    String getString(int index);
}
