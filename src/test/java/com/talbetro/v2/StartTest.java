/*
 * Checks that launching MainActivity registers the four named modules in one React context and
 * makes the activity current. It also checks that a second launch changes only the current
 * activity, because getReactApplicationContext builds the context and its modules just once.
 */
package com.talbetro.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void startRegistersTheFourModulesOnceWithOneContext() {
        assertSame(activity, js.getCurrentActivity());
        String[] names = {"FloatingStrategy", "TGBAndroidUtils", "TPush", "TurboSDKModule"};
        NativeModule[] modules = new NativeModule[names.length];
        for (int i = 0; i < names.length; i++) {
            modules[i] = module(names[i]);
            assertEquals(names[i], modules[i].getName());
        }
        // TurboSDKPayActivity must share the same context object, not a copy.
        assertSame(js, TurboSDKPayActivity.mContext);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(again, js.getCurrentActivity());
        for (int i = 0; i < names.length; i++) {
            assertSame(modules[i], js.getNativeModule(names[i]));
        }
    }
}
