package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the XG push service, driven by a run or a test: it delivers messages, shows and
 * clicks notifications, and reports tags, each as a broadcast to the app's receiver.
 */
public class XGPushServiceStandIn {
    private final Context context;
    private final Map<Long, XGPushShowedResult> shown = new HashMap<>();

    public XGPushServiceStandIn(Context context) {
        this.context = context;
    }

    public void deliverTextMessage(String title, String content, String customContent) {
        XGPushManager.report(context, "text", 0, null, new XGPushTextMessage(title, content, customContent));
    }

    public void showNotification(long msgId, String title, String content, String activity, String customContent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify((int) msgId, new Notification.Builder(context, "push")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(content).build());
        XGPushShowedResult result = new XGPushShowedResult(msgId, title, content, activity, customContent);
        shown.put(msgId, result);
        XGPushManager.report(context, "showed", 0, null, result);
    }

    /** Clicks a notification that showNotification showed. */
    public void clickNotification(long msgId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) msgId);
        XGPushManager.report(context, "clicked", 0, null, new XGPushClickedResult(shown.remove(msgId)));
    }

    public void setTag(String tagName) {
        XGPushManager.report(context, "setTag", 0, tagName, null);
    }

    public void deleteTag(String tagName) {
        XGPushManager.report(context, "deleteTag", 0, tagName, null);
    }
}
