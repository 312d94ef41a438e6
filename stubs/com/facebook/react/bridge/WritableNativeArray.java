package com.facebook.react.bridge;

import java.util.ArrayList;

/** Stand-in for React Native's WritableNativeArray, kept in a Java list. */
public class WritableNativeArray extends ArrayList<Object> implements ReadableArray {

    public void pushMap(WritableMap map) {
        add(map);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }

    @Override
    public String getString(int index) {
        return (String) get(index);
    }
}
