/*
 * Shows a web page in an embedded WebView, taking the page address and the top bar title from the
 * url and title extras. The bar's right button closes the screen.
 */
package com.dravonix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravonix.R;
import com.dravonix.analytics.GoogleAnalyticsTracker;
import com.dravonix.util.Util;
import com.dravonix.view.SnapHorizontalBar;

public class WebViewActivity extends SnapActivity {

    /**
     * Extra keys callers use to pass the title and the address.
     */
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_URL = "url";

    SnapHorizontalBar snapHorizontalBar;
    WebView mWebview;

    String topTitle = "";
    String url = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_web_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked under this screen name whatever page is loaded.
        GoogleAnalyticsTracker.trackScreen("Terms And Conditions");
    }

    @Override
    public void setGlobalVariables() {
        Intent webViewIntent = getIntent();
        // Missing extras give null, which populateViews skips through isStringValid.
        if(Util.isObjectNotNull(webViewIntent)){
            topTitle = webViewIntent.getStringExtra(EXTRA_TITLE);
            url = webViewIntent.getStringExtra(EXTRA_URL);
        }

        topTitle = getIntent().getStringExtra(EXTRA_TITLE);
        url = getIntent().getStringExtra(EXTRA_URL);
    }

    @Override
    public void registerIds(View v) {
        snapHorizontalBar = (SnapHorizontalBar) findViewById(R.id.horizontalBarTopWebViewActivity);
        mWebview = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening a
        // browser.
        mWebview .setWebViewClient(new WebViewClient());
    }

    @Override
    public void registerCallbacks() {

    }

    @Override
    public void populateViews() {

        if(Util.isStringValid(topTitle))
            snapHorizontalBar.setTitle(topTitle);

        if(Util.isStringValid(url)){
            // If loading throws, the trace is printed and the screen stays without a page.
            try{
              mWebview.loadUrl(url);
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }

    }

    @Override
    public void setListeners() {
        snapHorizontalBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
