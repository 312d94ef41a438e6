/*
 * Floating ball overlay that toggles the strategy list and watches which app is in front. The
 * constructor inflates the layout, publishes its size in static fields for FloatStrategyManager,
 * picks a foreground-app detector and starts a 300 ms poll that posts a hide message when the
 * foreground package changes. Dragging edits the LayoutParams shared with the manager. On release
 * the ball snaps to the nearer side edge, and a release close to the press is let through as a
 * click that opens or closes the list.
 */
package com.talbetro.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FloatStrategySmallView extends LinearLayout implements View.OnClickListener,
        View.OnTouchListener {

    private final String TAG = "FloatStrategySmallView";
    /**
     * Refreshed on every press, so a rotation between drags is picked up.
     */
    private float mScreenWidth, mScreenHeight;

    private WindowManager mWindowManager;
    private LinearLayout mSmallWindowLayout;
    private ImageView mFloatingSmallView;

    /**
     * Static so FloatStrategyManager can size the ball's window; each new instance overwrites
     * them.
     */
    public static int mWindowViewWidth, mWindowViewHeight;
    private int mFloatingSmallViewWidth, mFloatingSmallViewHeight;

    /**
     * Last raw pointer position, moved forward on every move event so each step adds only the new
     * delta.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Raw position at press, kept for the tap test on release.
     */
    private float mDownX;
    private float mDownY;
    private boolean isPressed;
    private WindowManager.LayoutParams mParams;

    private FloatStrategyManager mFloatStrategyManager;
    private Handler handler;
    /**
     * Static, so the last seen package outlives any one view; while it is null, the first non-null
     * poll result triggers a hide.
     */
    private static String mLastPackageName;
    private ReactApplicationContext context;
    private static final int HIDE_BIG_VIEW = 0x00;

    public FloatStrategySmallView (ReactApplicationContext context) {
        super(context);

        // The no-argument Handler binds to the looper of the thread running this constructor; the
        // timer thread sends to it so that createBigFloatView runs on that looper.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HIDE_BIG_VIEW:
                        mFloatStrategyManager.createBigFloatView(null);
                        break;
                }
            }
        };

        this.context = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mFloatStrategyManager = FloatStrategyManager.getFloatStrategyManager(context);

        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        mSmallWindowLayout = findViewById(R.id.small_window_layout);
        // Declared sizes may be pixel values or the negative MATCH_PARENT and WRAP_CONTENT
        // constants; either is passed straight into the window params.
        mWindowViewWidth = mSmallWindowLayout.getLayoutParams().width;
        mWindowViewHeight = mSmallWindowLayout.getLayoutParams().height;

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        mFloatingSmallView = findViewById(R.id.floating_strategy);
        mFloatingSmallViewWidth = mFloatingSmallView.getLayoutParams().width;
        mFloatingSmallViewHeight = mFloatingSmallView.getLayoutParams().height;

        setOnTouchListener(this);
        setOnClickListener(this);

        if ( Utils.postLollipop()) {
            detector = new LollipopDetector();
        } else {
            detector = new PreLollipopDetector();
        }

        // Polls the foreground app and collapses the big view when it changes
        class CheckAppTask extends TimerTask {
            @Override
            public void run() {
                String foregroundPackage = detector.getForegroundApp(context);
                // A null result, which LollipopDetector returns without usage access, neither
                // hides the list nor updates mLastPackageName.
                if (foregroundPackage != null && !foregroundPackage.equals(mLastPackageName)) {
                    Message message = new Message();
                    message.what = HIDE_BIG_VIEW;
                    handler.sendMessage(message);
                    mLastPackageName = foregroundPackage;
                }
            }
        }

        Timer timer = new Timer();
        // First run at once, then every 300 ms at a fixed rate on the Timer's own thread.
        timer.scheduleAtFixedRate(new CheckAppTask(), 0, 300);
    }

    /**
     * Sends the current foreground package, possibly null, to JavaScript as a showStrategy event.
     */
    private void emitEvent() {
        String packageName = detector.getForegroundApp(context);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("showStrategy", packageName);
    }

    /**
     * Toggles on the manager's flag, so hides from the foreground poll count too. Opening shows
     * one placeholder row whose pageView of -1 makes StrategyAdapter hide the view count, then
     * asks JavaScript for real data.
     */
    private void floatOnClick() {
        if (!mFloatStrategyManager.isBigFloatViewVisible()) {
            ArrayList<StrategyData> loadingData = new ArrayList<StrategyData>();
            loadingData.add(new StrategyData("https://files.example/avatar/default",
                    "正在加载攻略...", "", "", "", false, -1));
            mFloatStrategyManager.createBigFloatView(loadingData);
            emitEvent();
            Log.d(TAG, "float ball on click");
        } else {
            mFloatStrategyManager.createBigFloatView(null);
        }
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    private void updateViewPosition() {
        mWindowManager.updateViewLayout(this, mParams);
    }

    /**
     * Snaps to the nearer side, x = 0 or x = screen width, and resizes the window to the image's
     * own size.
     */
    private void updateViewStatus() {
        if (isInLeftOfScreen()) {
            mParams.x = 0;
        } else {
            mParams.x = (int) mScreenWidth;
        }
        mParams.width = mFloatingSmallViewWidth;
        mParams.height = mFloatingSmallViewHeight;
        mWindowManager.updateViewLayout(this, mParams);

        mSmallWindowLayout.setVisibility(View.VISIBLE);
        mFloatingSmallView.setVisibility(View.VISIBLE);
    }

    /**
     * Left when the gap to the right edge is at least x: on a 1080-pixel-wide screen, x = 540 is
     * left and x = 541 is right.
     */
    public boolean isInLeftOfScreen() {
        return (mScreenWidth - mParams.x) >= mParams.x;
    }

    @Override
    public void onClick(View v) {
        floatOnClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isPressed = true;
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mDownX = event.getRawX();
                mDownY = event.getRawY();

                DisplayMetrics dm = new DisplayMetrics();
                mWindowManager.getDefaultDisplay().getMetrics(dm);
                mScreenWidth = dm.widthPixels;
                mScreenHeight = dm.heightPixels;
                break;
            }
            case MotionEvent.ACTION_UP: {
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                isPressed = false;
                // Movement under 6 raw pixels on both axes is a tap: returning false lets the
                // view's click handling call onClick, while returning true after a drag suppresses
                // the click.
                if( Math.abs(currentX - mDownX) < 6 && Math.abs(currentY - mDownY) < 6) {
                    Log.i(TAG, "onTouch: to onclick ");
                    updateViewStatus();
                    return false;
                }
                updateViewStatus();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float moveX = event.getRawX() - mStartX;
                float moveY = event.getRawY() - mStartY;
                // The float delta is truncated into the int field, so fractions of a pixel per
                // event are dropped.
                mParams.x += moveX;
                mParams.y += moveY;
                updateViewPosition();
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                break;
            }
        }
        return false;
    }

    Detector detector;

}
