/*
 * Connects the XG push library to React Native JavaScript in both directions. Methods marked
 * @ReactMethod let JS register or unregister the device, set vendor channel settings, read the
 * token, and bind or remove an account. The nested receiver turns each library callback into a
 * device event for JS. Both directions share one static React context, which the constructor
 * stores and sendEvent reads. The notification click handler also saves the notification's custom
 * content, and JS can read it back later with getSaveParams.
 */
package com.talbetro.v2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.talbetro.v2.utils.CommonUtil;

import java.util.HashMap;

public class TPushModule extends ReactContextBaseJavaModule {

    /**
     * Static so the nested receiver, which has no module instance, can still reach the bridge
     * through sendEvent; each new module instance overwrites it.
     */
    private static ReactApplicationContext context;

    /**
     * These are the names JS subscribes to on the device event emitter, so renaming one silently
     * breaks the matching JS listener.
     */
    private static final String EVENT_REGISTER_RESULT = "registerResult";
    private static final String EVENT_UNREGISTER_RESULT = "unRegisterResult";
    private static final String EVENT_SET_TAG_RESULT = "setTagResult";
    private static final String EVENT_DELETE_TAG_RESULT = "deleteTagResult";
    private static final String EVENT_TEXT_MESSAGE = "textMessage";
    private static final String EVENT_NOTIFICATION_CLICKED_RESULT = "notificationClickedResult";
    private static final String EVENT_NOTIFICATION_SHOWED_RESULT = "notificationShowedResult";


    public  TPushModule(ReactApplicationContext ctx){
        super(ctx);
        context = ctx;

    }


    protected static void sendEvent(String eventName, @Nullable WritableMap params) {
        // A push may come before React Native builds this module; nothing listens yet then.
        if (context == null) return;
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
    @ReactMethod
    public void getToken(Callback callback) {
        // The token is read from the library's config and handed to JS as the callback's only
        // argument.
        String token = XGPushConfig.getToken(context);
        callback.invoke(token);

    }

    //获取保存参数
    @ReactMethod
    public void getSaveParams(Callback callback) {

            // Reads the group and key that onNotifactionClickedResult writes, so JS gets the
            // custom content of the last clicked notification.
            callback.invoke(CommonUtil.getSettingNote(context,"notifyInfo","notifyParams"));

    }

    //注册推送服务
    @ReactMethod
    public void registerPush() {
        // The outcome is not returned here; it arrives later through
        // TPushReceiver.onRegisterResult as the registerResult event.
        XGPushManager.registerPush(context);
    }

    //其它推送开关
    @ReactMethod
    public void enableOtherPush(boolean on) {
        XGPushConfig.enableOtherPush(context, on);
    }

    //华为推送调试开关
    @ReactMethod
    public void setHuaweiDebug(boolean on){
        XGPushConfig.setHuaweiDebug(on);
    }

    //设置小米推送信息
    @ReactMethod
    public void initXiaomi(String MiPushAppId, String MiPushAppKey){
        // App ID and key are stored together in the library config, so both must be passed for
        // that vendor channel.
        XGPushConfig.setMiPushAppId(context, MiPushAppId);
        XGPushConfig.setMiPushAppKey(context, MiPushAppKey);
    }

    //设置Meizu推送信息
    @ReactMethod
    public void initMeizu(String MzPushAppId, String MzPushAppKey){
        XGPushConfig.setMzPushAppId(context, MzPushAppId);
        XGPushConfig.setMzPushAppKey(context, MzPushAppKey);
    }

    //反注册推送服务
    @ReactMethod
    public void unregisterPush() {
        Log.e("TPush", "反注册成功");
        // The log line is written before the call, which only starts unregistering; the real
        // outcome comes later as the unRegisterResult event with an error code.
        XGPushManager.unregisterPush(context);
    }

    //绑定账号
    @ReactMethod
    public void bindAccount(String account, final Callback callback) {
        // The JS callback gets an error flag first and the library's data second: false on
        // success, true on failure.
        XGPushManager.bindAccount(context, account, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.e("TPush", "注册成功，设备token为：" + data);
                callback.invoke(false,data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.e("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                callback.invoke(true,data);
            }
        });

    }

    //解绑账号
    @ReactMethod
    public void delAccount(String account, final Callback callback) {
        // Unlike bindAccount, both outcomes pass data alone, so the callback has the same shape
        // either way.
        XGPushManager.delAccount(context, account, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.e("TPush", "解绑成功，设备token为：" + data);
                callback.invoke(data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.e("TPush", "解绑失败，错误码：" + errCode + ",错误信息：" + msg);
                callback.invoke(data);
            }
        });

    }

    @Override
    public String getName() {
        // JS looks the module up under this name through NativeModules.
        return "TPush";
    }

    /**
     * Static nested so it can be created without a module; it reaches JS only through the static
     * context used by sendEvent.
     */
    public static class TPushReceiver extends XGPushBaseReceiver{

        // 注册结果
        @Override
        public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
            WritableMap map = Arguments.createMap();
            // Cast to int because WritableMap.putInt takes an int.
            map.putInt("accessId", (int) message.getAccessId());
            map.putString("account", message.getAccount());
            map.putString("deviceId", message.getDeviceId());
            map.putString("ticket", message.getTicket());
            map.putString("token", message.getToken());
            map.putInt("ticketType", message.getTicketType());

            // The event carries only the result fields; errorCode is not put into the map.
            sendEvent(EVENT_REGISTER_RESULT, map);
        }

        // 反注册结果
        @Override
        public void onUnregisterResult(Context context, int errorCode) {
            WritableMap map = Arguments.createMap();
            // Only the error code is sent, since unregistering returns no other data.
            map.putInt("errCode", errorCode);

            sendEvent(EVENT_UNREGISTER_RESULT, map);
        }


        @Override
        public void onSetTagResult(Context context, int errorCode, String tagName) {
            WritableMap map = Arguments.createMap();
            // JS gets the error code with the tag name, so it can match the result to the tag it
            // set.
            map.putInt("errCode", errorCode);
            map.putString("tagName", tagName);

            sendEvent(EVENT_SET_TAG_RESULT, map);
        }

        @Override
        public void onDeleteTagResult(Context context, int errorCode, String tagName) {
            WritableMap map = Arguments.createMap();
            map.putInt("errCode", errorCode);
            map.putString("tagName", tagName);

            sendEvent(EVENT_DELETE_TAG_RESULT, map);
        }

        // 接收透传消息
        @Override
        public void onTextMessage(Context context, XGPushTextMessage message) {
            WritableMap map = Arguments.createMap();
            // Pass-through messages show no notification; their fields reach JS only through this
            // event.
            map.putString("title", message.getTitle());
            map.putString("content", message.getContent());
            map.putString("customContent", message.getCustomContent());

            sendEvent(EVENT_TEXT_MESSAGE, map);
        }

        // 通知被点击
        @Override
        public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
            // A null result is ignored: nothing is stored and no event is sent.
            if (message != null) {
                // Plain map for CommonUtil, holding only the notifyParams key.
                HashMap<String,String> map = new HashMap<String,String>();
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("msgId", (int) message.getMsgId());
                writableMap.putString("title", message.getTitle());
                writableMap.putString("content", message.getContent());
                writableMap.putString("activityName", message.getActivityName());
                writableMap.putString("customContent", message.getCustomContent());

                // Only the custom content is stored, not the title, content or message ID.
                map.put("notifyParams",message.getCustomContent());
                //移除旧的通知参数
                CommonUtil.removeKeyNote(context,"notifyInfo","notifyParams");

                //保存数据
                CommonUtil.saveSettingNote(context,"notifyInfo",map);

                // The save happens before and apart from sendEvent, so a click with no JS listener
                // yet is still kept for getSaveParams.
                sendEvent(EVENT_NOTIFICATION_CLICKED_RESULT, writableMap);
            }
        }

        // 通知被展示
        @Override
        public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {

            WritableMap map = Arguments.createMap();
            map.putInt("msgId", (int) message.getMsgId());
            map.putString("title", message.getTitle());
            map.putString("content", message.getContent());
            // The shown result gives the activity through getActivity, while the clicked result
            // uses getActivityName; both go under activityName so JS sees one shape.
            map.putString("activityName", message.getActivity());
            map.putString("customContent", message.getCustomContent());

            sendEvent(EVENT_NOTIFICATION_SHOWED_RESULT, map);
        }
    }

}
