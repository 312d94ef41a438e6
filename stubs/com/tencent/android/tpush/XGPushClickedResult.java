package com.tencent.android.tpush;

/** Stand-in for the XG push SDK's XGPushClickedResult: a shown notification that was clicked. */
public class XGPushClickedResult extends XGPushShowedResult {

    XGPushClickedResult(XGPushShowedResult shown) {
        super(shown.getMsgId(), shown.getTitle(), shown.getContent(), shown.getActivity(), shown.getCustomContent());
    }

    public String getActivityName() {
        return getActivity();
    }
}
