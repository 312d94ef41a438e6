/*
 * Routes each broadcast to one callback by its "type" extra; a missing type becomes "null" through
 * String.valueOf and, like any unknown type, is ignored.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the XG push SDK's XGPushBaseReceiver: hands each broadcast of the push stand-in
 * (action XGPushManager.ACTION) to its on... method.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        int errorCode = intent.getIntExtra("errorCode", 0);
        String tagName = intent.getStringExtra("tagName");
        Object result = intent.getSerializableExtra("result");
        switch (String.valueOf(intent.getStringExtra("type"))) {
            case "register":
                onRegisterResult(context, errorCode, (XGPushRegisterResult) result);
                break;
            case "unregister":
                onUnregisterResult(context, errorCode);
                break;
            case "setTag":
                onSetTagResult(context, errorCode, tagName);
                break;
            case "deleteTag":
                onDeleteTagResult(context, errorCode, tagName);
                break;
            case "text":
                onTextMessage(context, (XGPushTextMessage) result);
                break;
            case "showed":
                onNotifactionShowedResult(context, (XGPushShowedResult) result);
                break;
            case "clicked":
                onNotifactionClickedResult(context, (XGPushClickedResult) result);
                break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
