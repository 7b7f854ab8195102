/*
 * Shows the license agreement bundled in the app's assets inside a WebView, on a portrait screen
 * with no title bar. It is opened from the About and Welcome screens, and its done button finishes
 * it with a slide-down animation.
 */
package com.att.featuredapps.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.att.featuredapps.handset.R;

public class EulaActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.eula);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mMain = (ViewGroup) findViewById(R.id.eula);
        mMain.setBackgroundDrawable(null);
        mMain.setPadding(0,0,0,0);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebChromeClient(new MyWebChromeClient());

        mWebView.loadUrl("file:///android_asset/eula.html");

        ImageButton btn = (ImageButton) findViewById(R.id.eula_done_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_out_down, android.R.anim.fade_out);
            }
        });

    }

    /**
     * Declares no overrides, so the WebView gets only the default WebChromeClient behavior.
     */
    final class MyWebChromeClient extends WebChromeClient {

    }

}
