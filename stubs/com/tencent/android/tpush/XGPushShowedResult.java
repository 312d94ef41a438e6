package com.tencent.android.tpush;

import java.io.Serializable;

/** Stand-in for the XG push SDK's XGPushShowedResult: a notification that was shown. */
public class XGPushShowedResult implements Serializable {
    private final long msgId;
    private final String title;
    private final String content;
    private final String activity;
    private final String customContent;

    XGPushShowedResult(long msgId, String title, String content, String activity, String customContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.activity = activity;
        this.customContent = customContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getActivity() {
        return activity;
    }

    public String getCustomContent() {
        return customContent;
    }
}
