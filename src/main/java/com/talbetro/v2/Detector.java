package com.talbetro.v2;

import android.content.Context;

/**
 * Tells which app is in the foreground, or null when it can't.
 */
public interface Detector {
    String getForegroundApp(Context context);
}
