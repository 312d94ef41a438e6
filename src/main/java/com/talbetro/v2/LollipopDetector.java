/*
 * Finds the foreground app from usage events by reading the last hour of events and keeping the
 * package of the latest MOVE_TO_FOREGROUND. Returns null when usage access is missing, no such
 * event exists or the query throws.
 */
package com.talbetro.v2;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

public class LollipopDetector implements Detector {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public String getForegroundApp(Context context) {
        String currentApp = null;
        if (!Utils.hasUsageStatsPermission(context))
            return null;
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // 1000 * 60 * 60 ms is one hour, so an app brought to the foreground over an hour ago
            // with no switch since yields null.
            UsageEvents usageEvents = usm.queryEvents(time - 1000 * 60 * 60, time);
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    currentApp = event.getPackageName();
                }
            }
        } catch (Exception ignored) {
        }
        return currentApp;
    }
}
