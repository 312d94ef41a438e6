package com.facebook.react.modules.core;

/** Stand-in for React Native's DeviceEventManagerModule: the JavaScript module that takes device events. */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
