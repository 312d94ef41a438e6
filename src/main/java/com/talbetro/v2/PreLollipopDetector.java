/*
 * Finds the foreground app's package from the topmost running task, and returns null when the task
 * list is empty.
 */
package com.talbetro.v2;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Foreground app taken from the top running task, before Lollipop.
 */
public class PreLollipopDetector implements Detector {

    @Override
    public String getForegroundApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) asks for at most one task, the most recent one, which is the
        // foreground one.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
    }
}
