package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for React Native's ReactActivity: brings up the app's React context (once a process)
 * and makes itself its current activity. No JavaScript bundle runs here.
 */
public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext()
                .setCurrentActivity(this);
        Log.i("ReactActivity", "component " + getMainComponentName());
    }
}
