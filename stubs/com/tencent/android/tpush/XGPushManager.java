package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the XG push SDK's XGPushManager: issues this device a token and reports each result
 * as a broadcast to the app's receiver (see XGPushBaseReceiver). No push server is reached.
 */
public class XGPushManager {
    public static final String ACTION = "com.tencent.android.tpush.action.RESULT";
    static final int ERROR_NOT_REGISTERED = 10004;

    static void report(Context context, String type, int errorCode, String tagName, Serializable result) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("errorCode", errorCode)
                .putExtra("tagName", tagName).putExtra("result", result);
        context.sendBroadcast(intent);
    }

    public static void registerPush(Context context) {
        String token = XGPushConfig.getToken(context);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            XGPushConfig.prefs(context).edit().putString("token", token).commit();
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String account = XGPushConfig.prefs(context).getString("account", "");
        // Unlike the real SDK, which reports the app's own access ID after registering with the
        // push server, this stub always reports 0 for the access ID and the ticket type.
        report(context, "register", 0, null, new XGPushRegisterResult(0, account, deviceId, token, token, 0));
    }

    public static void unregisterPush(Context context) {
        XGPushConfig.prefs(context).edit().remove("token").remove("account").commit();
        report(context, "unregister", 0, null, null);
    }

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token == null) {
            callback.onFail(account, ERROR_NOT_REGISTERED, "device not registered");
            return;
        }
        XGPushConfig.prefs(context).edit().putString("account", account).commit();
        callback.onSuccess(token, 0);
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token == null) {
            callback.onFail(account, ERROR_NOT_REGISTERED, "device not registered");
            return;
        }
        XGPushConfig.prefs(context).edit().remove("account").commit();
        callback.onSuccess(token, 0);
    }
}
