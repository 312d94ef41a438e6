package com.tencent.android.tpush;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the XG push SDK's XGPushConfig: every setting and the device's token are kept in
 * the app's preferences file "XGPushConfig".
 */
public class XGPushConfig {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("XGPushConfig", Context.MODE_PRIVATE);
    }

    /** Returns the token that registerPush issued, or null when the device is not registered. */
    public static String getToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void enableOtherPush(Context context, boolean on) {
        prefs(context).edit().putBoolean("otherPush", on).commit();
    }

    public static void setHuaweiDebug(boolean on) {
        prefs(ActivityThread.currentApplication()).edit().putBoolean("huaweiDebug", on).commit();
    }

    public static void setMiPushAppId(Context context, String appId) {
        prefs(context).edit().putString("miPushAppId", appId).commit();
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        prefs(context).edit().putString("miPushAppKey", appKey).commit();
    }

    public static void setMzPushAppId(Context context, String appId) {
        prefs(context).edit().putString("mzPushAppId", appId).commit();
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        prefs(context).edit().putString("mzPushAppKey", appKey).commit();
    }
}
