/*
 * Shows an HTML fragment in a WebView with a close button above it, placing the button lower in
 * portrait than in landscape. setContentAndShow wraps the fragment in a dark page and loads it,
 * and the WebView becomes visible only when a page finishes loading. The close button, or a
 * back-key press while the FloatStrategyManager reports the detail view as visible, calls
 * hideDetail. That blanks the page, clears history, hides this view and asks the manager to remove
 * it. setReload re-applies the orientation-dependent button margin whenever it is called.
 */
package com.talbetro.v2;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

public class StrategyDetailView extends RelativeLayout {
    private ReactApplicationContext mContext;
    private ListView listView;
    private int mScreenWidth;
    private int mScreenHeight;
    private WindowManager mWindowManager;
    private LayoutParams mStrategyBigViewParams;
    private FloatStrategyManager mFloatStrategyManager;
    private WebView mWebView;
    private Callback mCallback;
    private Button mCloseButton;

    /**
     * 构造方法
     */
    public StrategyDetailView(ReactApplicationContext context) {
        super(context);
        mContext = context;
        // Passing this as the root attaches the layout's children directly to this view, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.strategy_detail, this);
        mWebView = findViewById(R.id.strategy_detail);
        // A transparent colour plus alpha 0 makes the WebView transparent, so only the page colour
        // set in setContentAndShow shows.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getBackground().setAlpha(0);
        mCloseButton = findViewById(R.id.close_detail_btn);
        // The manager is shared with hideDetail and dispatchKeyEvent, which use it to remove this
        // view and to check whether it is showing.
        mFloatStrategyManager = FloatStrategyManager.getFloatStrategyManager(context);

        // 点击事件
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetail();
            }
        });

        // Margins are raw pixels, 80 in portrait and 10 otherwise, not density-scaled. The cast
        // requires the button's parent in strategy_detail to be a LinearLayout; otherwise it
        // throws ClassCastException. setReload repeats this same logic.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mCloseButton.getLayoutParams();
            layoutParams.topMargin = 80;
            mCloseButton.setLayoutParams(layoutParams);
        }else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mCloseButton.getLayoutParams();
            layoutParams.topMargin = 10;
            mCloseButton.setLayoutParams(layoutParams);
        }

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load, so a page with a certificate problem is not
                // shown.
                handler.cancel();
            }
            //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //如果不需要其他对点击链接事件的处理返回true，否则返回false
                view.loadUrl(url);
                System.out.println("Override url load");
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("开始加载了");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("结束加载了");
                // Visibility is set here, so the WebView appears only after a page has finished,
                // including the empty page hideDetail loads.
                mWebView.setVisibility(VISIBLE);
            }
        });
    }

    public void setReload(){
        // Same margin rule as the constructor: 80 px in portrait, 10 px otherwise, with the same
        // LinearLayout parent requirement.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mCloseButton.getLayoutParams();
            layoutParams.topMargin = 80;
            mCloseButton.setLayoutParams(layoutParams);
        }else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mCloseButton.getLayoutParams();
            layoutParams.topMargin = 10;
            mCloseButton.setLayoutParams(layoutParams);
        }
    }

    // 改变detail信息
    public void setContentAndShow(String data) {
        // data is inserted without escaping, so it is read as markup. For example, "<p>Hi</p>"
        // becomes that paragraph in a white-text div on a #042439 body with no margin. The img
        // rule forces every image to the container's width, overriding any width attribute in the
        // fragment.
        String html = "<html><head>" +
                "<style>img{width:100% !important;}" +
                "</style></head><body style='margin:0;padding:0;background-color:#042439'><div style='background-color:#042439;color:#FFFFFF;'>"+data+"</div></body></html>";
        // A null base URL means relative links and image paths in the fragment have no base to
        // resolve against.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void hideDetail(){//关闭攻略详情界面
        // Swapping in an empty document and clearing history drops the previous article from the
        // WebView before the view is hidden and removed.
        mWebView.loadDataWithBaseURL(null, "","text/html", "utf-8",null);
        mWebView.clearHistory();
        setVisibility(GONE);
        mFloatStrategyManager.removeStrategyDetailView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any back-key action other than UP closes the detail view and consumes the event, but
        // only while the manager reports it visible. The matching UP event and all other keys go
        // to the default handling.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP){
            if(mFloatStrategyManager.isDetailViewVisible()){
                hideDetail();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
