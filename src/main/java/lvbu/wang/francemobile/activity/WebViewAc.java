/*
 * Shows a web page under a toolbar titled from the launching intent, which also supplies the url
 * and a user_explain flag. The WebView is built in code and added to web_view_ly, so onDestroy can
 * detach and destroy it. Settings and clients are installed before the first load, and a progress
 * callback hides the loading spinner. When user_explain is set and there is no network, a bundled
 * asset page replaces the requested url. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package lvbu.wang.francemobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.utils.NetWorkUtil;
import lvbu.wang.francemobile.utils.EmptyUtil;

public class WebViewAc extends BaseActivity {
    private String title;
    private String url;
    private ProgressBar loadingView;
    private WebView webView;
    private RelativeLayout webViewLy;
    private boolean user_explain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_web_view);

        mContext = this;
        Resources res = getResources();
        DisplayMetrics dm;
        dm = res.getDisplayMetrics();
        // Setting scaledDensity to density makes sp sizes render like dp, so text on this screen
        // ignores the system font scale. It changes the metrics object held by these Resources.
        dm.scaledDensity = dm.density;
        registerBroadcast();
    }


    @Override
    protected void init() {

        // Each extra has a fallback when EmptyUtil judges the intent empty: user_explain becomes
        // false, and title and url become null. A null or empty url means no page is loaded below.
        user_explain = EmptyUtil.isEmpty(getIntent()) ? false :
                getIntent().getBooleanExtra("user_explain", false);
        title = EmptyUtil.isEmpty(getIntent()) ? null : getIntent().getStringExtra("title");
        url = EmptyUtil.isEmpty(getIntent()) ? null: getIntent().getStringExtra("url");
        setToolbarStyle2(R.mipmap.ic_comm_return, title);
        setLeftReturn();

        webViewLy = findView(R.id.web_view_ly);
        loadingView = findView(R.id.loading_view);
        // Created here rather than inflated. onDestroy removes it from web_view_ly before
        // destroying it.
        webView = new WebView(this);
        webViewLy.addView(webView);

        // Must run after webView exists and before loadUrl, so JavaScript, no-cache mode and both
        // clients already apply to the first page.
        setDefaultWebSetting();

        System.out.println(url);
        if (EmptyUtil.isNotEmpty(url)) {
            // Only the user_explain case has an offline fallback: with no network per NetWorkUtil
            // it loads the bundled asset page. Any other url is loaded as given, online or not.
            if (user_explain && !NetWorkUtil.isNetworkEnable(this)) {
                webView.loadUrl("file:///android_asset/wepower_en/wepower_en.html");
            } else {
                webView.loadUrl(url);
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 默认配置
     */
    public void setDefaultWebSetting() {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);

        settings.setBuiltInZoomControls(true);
        // With LOAD_NO_CACHE, every load goes to the network instead of reusing cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSavePassword(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, http resources inside https pages are blocked.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setJavaScriptEnabled(true);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress runs from 0 to 100, and the spinner hides at 99 or more. Nothing here
                // shows it again for later loads.
                if (newProgress >= 99) {
                    if (loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    // 清空
    public void clear(boolean cleHistory, boolean cleForm, boolean cleCache) {
        // cleCache takes precedence. When it is true, only the cache, disk files included, is
        // cleared, and the history and form flags are not consulted.
        if (cleCache) {
            webView.clearCache(true);
        } else {
            if (cleHistory) {
                webView.clearHistory();
            }
            if (cleForm) {
                webView.clearFormData();
            }
        }

    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_ble_signal_strength");
        filter.addAction("action_bluetooth_value");
        //注册广播接收器
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * 界面销毁回调
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Quick.openApp(this);
        // The WebView is cleared, then detached from its parent, then destroyed, since destroy()
        // is meant for a view no longer in the hierarchy. The receiver from onCreate is released
        // last.
        clear(true, true, true);
        webViewLy.removeView(webView);
        webView.destroy();
        unregisterReceiver(broadcastReceiver);
    }
}
