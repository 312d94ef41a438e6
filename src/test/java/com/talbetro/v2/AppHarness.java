package com.talbetro.v2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does (its Application, MainActivity and package) and plays the
 * JavaScript side's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected MainActivity activity;
    protected ReactApplicationContext js;

    @Before
    public void startApp() {
        FloatStrategyManager.floatStrategyManager = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    /** Robolectric allows usage access unless told otherwise. */
    protected void setUsageAccess(boolean allowed) {
        shadowOf(js.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), js.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    @SuppressWarnings("unchecked")
    protected <T> T module(String name) {
        return (T) js.getNativeModule(name);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The data of the newest event of that name that reached JavaScript, or null. */
    protected Object lastEvent(String name) {
        Object data = null;
        for (Pair<String, Object> event : js.events) {
            if (event.first.equals(name)) {
                data = event.second;
            }
        }
        return data;
    }

    /** A JavaScript callback; next() waits for its next call. */
    protected static class Answers implements Callback {
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        Object[] next() throws InterruptedException {
            Object[] args = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", args);
            return args;
        }
    }
}
