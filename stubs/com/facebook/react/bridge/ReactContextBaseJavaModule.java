package com.facebook.react.bridge;

import android.app.Activity;

/** Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to the React context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactContext.getCurrentActivity();
    }
}
