/*
 * React Native module through which JS hands over a user token and name. The constructor gives
 * TurboSDKPayActivity the React context through a static field. turboCTokenCB copies both values
 * into static fields here and in TurboSDKPayActivity, then saves the token under "userinfo" with
 * CommonUtil using that shared context. The module must be constructed before turboCTokenCB runs,
 * or the save has no context.
 */
package com.talbetro.v2;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.talbetro.v2.utils.CommonUtil;

import java.util.HashMap;

public class TurboSDKModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mContext;
    public static String mTurboCtoken;
    public static String mName;
    private static final String MODULE_NAME = "TurboSDKModule";
    public TurboSDKModule(ReactApplicationContext reactContext){
        super(reactContext);
        mContext=reactContext;
        // Static, so TurboSDKPayActivity can use the context without a module reference; a new
        // module instance replaces it.
        TurboSDKPayActivity.mContext = reactContext;
    }
    @ReactMethod
    public void turboCTokenCB(String turboCToken, String name){
        Log.d("devtag","-----------------turboCTokenCB ");
        Log.d("devtag","-----------------"+name);
        mTurboCtoken = turboCToken;
        mName = name;
        TurboSDKPayActivity.mTurboCtoken=turboCToken;
        TurboSDKPayActivity.mName=name;
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("token",turboCToken);
        // Only the token is saved, not the name.
        CommonUtil.saveSettingNote(TurboSDKPayActivity.mContext,"userinfo",map);
    }
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
