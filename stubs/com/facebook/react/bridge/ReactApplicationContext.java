package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's ReactApplicationContext: wraps the application, holds the
 * registered modules and the current activity, and stands for the JavaScript side: every device
 * event it receives is printed and kept in {@link #events}, oldest first.
 */
public class ReactApplicationContext extends ContextWrapper {
    public final List<Pair<String, Object>> events = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> mModules = new HashMap<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
        System.out.println("JS event " + eventName + ": " + data);
        events.add(Pair.create(eventName, data));
    };
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context base) {
        super(base.getApplicationContext());
    }

    public void registerNativeModule(NativeModule module) {
        mModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEmitter);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
