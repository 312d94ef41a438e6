/*
 * Registers the app's four native modules with React Native, each of them bound to the React
 * context it is given.
 */
package com.talbetro.v2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules, as JavaScript reaches them.
 */
public class TalbetroPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates fresh module instances bound to reactContext; the order of the list
        // has no effect on lookup by name.
        return Arrays.<NativeModule>asList(
                new FloatingStrategyModule(reactContext),
                new TGBAndroidUtilsModule(reactContext),
                new TPushModule(reactContext),
                new TurboSDKModule(reactContext));
    }
}
