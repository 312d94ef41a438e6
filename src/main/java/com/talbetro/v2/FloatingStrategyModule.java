/*
 * React Native module named FloatingStrategy that lets JavaScript drive the overlays through the
 * shared FloatStrategyManager. showStrategy checks usage access and then overlay permission, sends
 * the user to the matching settings screen when one is missing, and otherwise toggles the ball.
 * showBigStrategyView turns a JS array of maps into StrategyData for the list, and
 * showStrategyDetailView opens the detail page on the main thread.
 */
package com.talbetro.v2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;

public class FloatingStrategyModule extends ReactContextBaseJavaModule {
    public FloatingStrategyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        mIsFloating = false;
        bigViewVisible = false;
        mWindowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // Creates the manager singleton if the small view has not, in which case the manager keeps
        // this context.
        mFloatStrategyManager = FloatStrategyManager.getFloatStrategyManager(reactContext);
    }

    /**
     * Launches an installed app through its launcher intent and returns quietly when the package
     * has none.
     */
    public void openApp(String packageName) {
        PackageManager pm = this.reactContext.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) return;

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.reactContext.startActivity(intent);
    }

    /**
     * Needs a current activity, whose task is moved to the front with home behind it.
     */
    public void bringTaskToFront() {
        ActivityManager manager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        manager.moveTaskToFront(getCurrentActivity().getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
    }

    @ReactMethod
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @ReactMethod
    public void showBigStrategyView(ReadableArray array) {
        ArrayList<StrategyData> dataArrayList = new ArrayList<StrategyData>();

        for (int i = 0; i < array.size(); i++) {
            dataArrayList.add(new StrategyData(
                    array.getMap(i).getString("avatarUrl"),
                    array.getMap(i).getString("title"),
                    array.getMap(i).getString("uploaderName"),
                    array.getMap(i).getString("createTime"),
                    array.getMap(i).getString("id"),
                    array.getMap(i).getBoolean("isEssence"),
                    array.getMap(i).getInt("pageView")));
        }

        mFloatStrategyManager.createBigFloatView(dataArrayList);
    }

    @ReactMethod
    public void showStrategy() {
        // Usage access is checked first and only from Lollipop on; a missing grant or overlay
        // permission only opens the settings flow, so the user must call again after granting it.
        if (needsUsageStatsPermission()) {
            confirmDialog();
        } else {
            if (!mIsFloating) {
                if (!Settings.canDrawOverlays(reactContext)) {
                    Toast.makeText(reactContext, "请允许在其他应用上层显示", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    // Needs a current activity to launch the overlay settings screen; request code
                    // 1.
                    getCurrentActivity().startActivityForResult(intent, 1);
                } else {
                    mFloatStrategyManager.createSmallFloatView();
                    mIsFloating = true;
                }
            } else {
                mFloatStrategyManager.removeSmallFloatView();
                mIsFloating = false;
            }
        }
    }

    @ReactMethod
    public void showStrategyDetailView(final String content) {
        // React methods run off the UI thread, so the detail window is built and shown from a task
        // posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post( new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mFloatStrategyManager.createDetailFloatView(content);
                }
            }
        } );
    }

    /**
     * Needs a current activity to host the dialog; cancelling just closes it, and the next
     * showStrategy asks again.
     */
    private void confirmDialog() {
        new AlertDialog.Builder(getCurrentActivity())
                .setMessage("使用悬浮窗功能需要打开查看应用状态的权限，是否打开？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestUsageStatsPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Releases before Lollipop need no grant and go straight to the overlay check.
     */
    private boolean needsUsageStatsPermission() {
        return (postLollipop() && !hasUsageStatsPermission(reactContext));
    }

    /**
     * Checks the grant again, then adds FLAG_ACTIVITY_NEW_TASK because the start comes from the
     * application context rather than an activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestUsageStatsPermission() {
        if (!hasUsageStatsPermission(this.reactContext)) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.reactContext.startActivity(intent);
        }
    }

    private boolean postLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public String getName() {
        return "FloatingStrategy";
    }

    private ReactApplicationContext reactContext;
    /**
     * True after showStrategy added the ball; each add or remove there flips it.
     */
    private boolean mIsFloating;
    private boolean bigViewVisible;
    private FloatStrategySmallView mStrategyView;
    private FloatStrategyBigView mStrategyViewBig;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mStrategyViewParams;
    private WindowManager.LayoutParams mStrategyBigViewParams;
    private int mScreenWidth;
    private int mScreenHeight;
    private Callback mCallback;
    private ReadableArray mDataArray;
    private FloatStrategyManager mFloatStrategyManager;
}
