package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.OpenAccountWebView;

/**
 * Shows the user agreement page in a web view, with a tap-to-retry error layout shown when loading
 * fails.
 */
public class OpenAccountUserAgreementActivity extends OpenAccountBaseActivity {
    private String url;
    
    private OpenAccountWebView webView;
    private View errorLayout;
    private boolean pageFailed = false;

    /**
     * A negative request code starts the page without expecting a result.
     */
    public static void start(Activity activity, String url, int requestCode) {
        Intent intent = new Intent(activity, OpenAccountUserAgreementActivity.class);
        intent.putExtra("url", url);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }
    
    @Override
    void initData() {
        url = getIntent().getStringExtra("url");
    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_user_agreement_activity);
    }

    @Override
    void initViews() {
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_user_agreement_layout);
        webView = (OpenAccountWebView) findViewById(R.id.account_user_agreement_web);
        webView.setWebChromeClient(new TitleChromeClient());
        webView.setWebViewClient(new AgreementWebViewClient());
        errorLayout = findViewById(R.id.account_webview_net_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
            
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Once the load has failed, the error page's title is hidden by clearing the title
            // text.
            if (!pageFailed) {
                if (titleLayout != null) {
                    titleLayout.setTitle(title);
                }
            } else {
                // This branch uses titleLayout without the null check used above.
                titleLayout.setTitle("");
            }
        }
    }

    private class AgreementWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new load clears the failure flag so a successful retry can hide the error
            // layout.
            pageFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The error layout is hidden only when the load succeeded and it is showing; the stale
            // error content is cleared first.
            if (!pageFailed && errorLayout.getVisibility() == View.VISIBLE) {
                webView.clearView();
                errorLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pageFailed = true;
            errorLayout.setVisibility(View.VISIBLE);
            if (titleLayout != null) {
                titleLayout.setTitle("");
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Destroy failures are only logged so super.onDestroy always runs.
        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
