/*
 * Manages three overlay windows that share one WindowManager: a draggable ball, a full-screen list
 * and a full-screen detail page. One lazily created static instance is shared by the React module
 * and the small view, so both read the same visibility flags. Views and their LayoutParams are
 * built on first use, and later calls only change content and visibility. The detail view follows
 * the big view's visibility through setStrategyDetailVisible, which is posted to the main looper
 * after each big-view update.
 */
package com.talbetro.v2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;

public class FloatStrategyManager {
    public static FloatStrategyManager floatStrategyManager;

    /**
     * Static and set only by the constructor, so it keeps the context of whichever caller created
     * the singleton.
     */
    private static ReactApplicationContext mCtx;

    private WindowManager mWindowManager;

    private FloatStrategySmallView mSmallView;
    private FloatStrategyBigView mFloatStrategyBigView;
    private StrategyDetailView mStrategyDetailView;

    private WindowManager.LayoutParams mSmallViewParams;
    private WindowManager.LayoutParams mBigViewParams;
    private WindowManager.LayoutParams mDetailViewParams;
    private WindowManager.LayoutParams mLauncherParams;

    /**
     * Measured once here; only the height is used, to place the ball halfway down.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Record of what the big and detail views were last set to; the small view reads
     * bigViewVisible to decide whether a tap opens or closes the list.
     */
    private boolean bigViewVisible;
    private boolean detailViewVisible;

    private FloatStrategyManager (ReactApplicationContext context) {
        mCtx  = context;

        mWindowManager = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        bigViewVisible = false;
        detailViewVisible = false;
    }

    /**
     * Creates the instance on the first call; later calls ignore their context argument.
     */
    public static FloatStrategyManager getFloatStrategyManager(ReactApplicationContext context) {
        if (floatStrategyManager == null) {
            floatStrategyManager = new FloatStrategyManager(context);
        }
        return floatStrategyManager;
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    /**
     * Builds the ball and its params once but adds the view on every call, so callers must
     * alternate it with removeSmallFloatView, as FloatingStrategyModule's mIsFloating toggle does.
     */
    public void createSmallFloatView() {
        if (this.mSmallView == null) {
            this.mSmallView = new FloatStrategySmallView(mCtx);
            if (this.mSmallViewParams == null) {
                mSmallViewParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26) {
                    mSmallViewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    mSmallViewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                mSmallViewParams.format = PixelFormat.RGBA_8888;
                // Touches outside the ball reach the app beneath, and the ball never takes key
                // focus.
                mSmallViewParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mSmallViewParams.gravity = Gravity.LEFT | Gravity.TOP;
                // The FloatStrategySmallView constructor stores its layout's declared size in
                // these static fields, so the view must be built before the params, as it is here.
                mSmallViewParams.width = FloatStrategySmallView.mWindowViewWidth;
                mSmallViewParams.height = FloatStrategySmallView.mWindowViewHeight;
                mSmallViewParams.x = 0;
                // Left edge, halfway down: on a 1920-pixel-tall screen, y is 960.
                mSmallViewParams.y = mScreenHeight / 2;
            }
            // The view keeps and changes this same object while dragging, so a later re-add reuses
            // the last position.
            mSmallView.setParams(mSmallViewParams);
        }
        mWindowManager.addView(mSmallView, mSmallViewParams);
    }

    /**
     * Keeps mSmallView and its params, so the next createSmallFloatView re-adds the same instance
     * where it was.
     */
    public void removeSmallFloatView() {
        if (mSmallView != null) {
            mWindowManager.removeView(mSmallView);
        }
    }

    public boolean isBigFloatViewVisible() {
        return bigViewVisible;
    }

    public boolean isDetailViewVisible() {
        return detailViewVisible;
    }

    /**
     * Adds the list window once, then treats the argument as a switch: a non-null list fills and
     * shows the view, and null hides it with GONE but leaves the window attached.
     */
    public void createBigFloatView(ArrayList<StrategyData> dataArrayList) {
        if( this.mFloatStrategyBigView == null ) {
            if( this.mBigViewParams == null ) {
                if(Build.VERSION.SDK_INT >= 26) {
                    // MATCH_PARENT both ways with FLAG_LAYOUT_IN_SCREEN covers the whole display;
                    // before API 26 the TYPE_PHONE window type is used instead.
                    mBigViewParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT);
                } else {
                    mBigViewParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT);
                }

                mBigViewParams.x = 0;
                mBigViewParams.y = 0;
            }
            this.mFloatStrategyBigView = new FloatStrategyBigView(mCtx);
            mWindowManager.addView(this.mFloatStrategyBigView, mBigViewParams);
        }

        // An empty list still counts as show; null is the hide signal, sent by a second tap or by
        // a foreground-app change.
        if (dataArrayList != null) {
            bigViewVisible = true;
        } else {
            bigViewVisible = false;
        }

        if(bigViewVisible && dataArrayList != null){
            mFloatStrategyBigView.showListView(dataArrayList);
        }
        mFloatStrategyBigView.setVisibility(bigViewVisible ? View.VISIBLE : View.GONE);
        // Posting defers the detail sync until the main looper runs it, whatever thread called
        // this method.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post( new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    setStrategyDetailVisible();
                }
            }
        } );
    }

    /**
     * Clears the reference and flag so the next createBigFloatView builds a new view; the detail
     * view is left as it is.
     */
    public void removeBigFloatView() {
        if (mFloatStrategyBigView != null) {
            mWindowManager.removeView(mFloatStrategyBigView);
            bigViewVisible = false;
            mFloatStrategyBigView = null;
        }
    }

    /**
     * No-op until a detail view exists. The view shows exactly when the big view does.
     */
    public void setStrategyDetailVisible() {
        if ( mStrategyDetailView != null) {
            detailViewVisible = bigViewVisible;
            mStrategyDetailView.setVisibility(
                    bigViewVisible ? View.VISIBLE : View.GONE
            );
            mStrategyDetailView.setReload();
        }
    }

    /**
     * Adds the detail window once with the big view's geometry, then loads the given url and shows
     * it on every call.
     */
    public void createDetailFloatView(String url) {
        if (mStrategyDetailView == null) {
            mStrategyDetailView = new StrategyDetailView(mCtx);
            if (mDetailViewParams == null) {
                if(Build.VERSION.SDK_INT >= 26) {
                    mDetailViewParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT);
                } else {
                    mDetailViewParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT);
                }
                mDetailViewParams.x = 0;
                mDetailViewParams.y = 0;
            }
            mWindowManager.addView(mStrategyDetailView, mDetailViewParams);
        }
        mStrategyDetailView.setContentAndShow(url);
        mStrategyDetailView.setVisibility(View.VISIBLE);
        detailViewVisible = true;
    }

    /**
     * After this, big-view updates skip the detail sync until createDetailFloatView runs again.
     */
    public void removeStrategyDetailView() {
        if (mStrategyDetailView != null) {
            mWindowManager.removeView(mStrategyDetailView);
            detailViewVisible = false;
            mStrategyDetailView = null;
        }
    }
}
