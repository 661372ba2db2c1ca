/*
 * Shows a web page whose address arrives in the "url" intent extra, with an error layer for failed
 * loads. The web client clears a failure flag when a page starts, sets it and shows the error
 * layer on an error, and hides the layer when a page finishes without error. The chrome client
 * reads the same flag to blank the title of a failed page, and a tap on the error layer clears the
 * view and reloads.
 */
package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.OpenAccountWebView;

public class OpenAccountUserAgreementActivity extends OpenAccountBaseActivity {
    /**
     * Taken from the intent extra; it is null when the extra is absent.
     */
    private String url;
    
    private OpenAccountWebView webView;
    private View errorLayout;
    /**
     * Reset at each page start and set on each error; the title callback and the page-finish
     * callback both read it.
     */
    private boolean pageFailed = false;

    /**
     * A requestCode of 0 or more starts the screen for a result; for example, -1 starts it without
     * expecting one.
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
        // The error layer doubles as a retry button.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failed page's content is wiped before the retry, not after it loads.
                webView.clearView();
                webView.reload();
            }
        });
            
        // Exceptions from loadUrl are printed and swallowed, which leaves the error layer hidden.
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // While the last load has failed, the page's title is replaced with an empty one.
            if (!pageFailed) {
                if (titleLayout != null) {
                    titleLayout.setTitle(title);
                }
            } else {
                titleLayout.setTitle("");
            }
        }
    }

    private class AgreementWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reset here so that a retry which loads correctly clears the earlier failure.
            pageFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The error layout is hidden only when the load succeeded and it is showing; the stale
            // error content was cleared when the retry began.
            if (!pageFailed && errorLayout.getVisibility() == View.VISIBLE) {
                errorLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The flag is set before the layer and title change, so a title reported afterwards is
            // blanked too.
            pageFailed = true;
            errorLayout.setVisibility(View.VISIBLE);
            if (titleLayout != null) {
                titleLayout.setTitle("");
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the base teardown; any failure while destroying it is
        // only printed.
        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

  public static void start2(Activity activity, String url, int requestCode) {
    Intent intent = new Intent(activity, OpenAccountUserAgreementActivity.class);
    intent.putExtra("url", url);
    // requestCode below zero starts the screen without asking for a result.
    if (requestCode >= 0) {
      activity.startActivityForResult(intent, requestCode);
    } else {
      activity.startActivity(intent);
    }
  }

  void initData2() {
    url = getIntent().getStringExtra("url");
  }

  void initLayout2() {
    // The layout id is looked up by name through ResourceUtils at run time.
    setContentView(ResourceUtils.getLayoutId(this, "openaccount_user_agreement_activity"));
  }

  void initViews2() {
    titleLayout = findViewById(ResourceUtils.getViewId(this, "account_user_agreement_layout"));
    webView = findViewById(ResourceUtils.getViewId(this, "account_user_agreement_web"));
    webView.setWebChromeClient(new TitleChromeClient2());
    webView.setWebViewClient(new WebStateClient());
    errorLayout = findViewById(ResourceUtils.getViewId(this, "account_webview_net_error_layout"));
    errorLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The failed page's content is wiped before the retry, not after it loads.
        webView.clearView();
        webView.reload();
      }
    });
    try {
      webView.loadUrl(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Cleared at each page start and set on each error by WebStateClient; TitleChromeClient2 and the
   * page-finish handler read it.
   */
  private boolean loadFailed = false;

  private class TitleChromeClient2 extends WebChromeClient {
    @Override public void onReceivedTitle(WebView wv, String s) {
      // The page's own title is shown only when the last load did not fail; otherwise the title is
      // blanked.
      if (!loadFailed) {
        if (titleLayout != null) {
          titleLayout.setTitle(s);
        }
      } else {
        titleLayout.setTitle("");
      }
    }
  }

  private class WebStateClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
      super.onPageStarted(webView, s, bitmap);
      // Reset so that a retry which loads correctly can hide the error layer when it finishes.
      loadFailed = false;
    }

    @Override public void onPageFinished(WebView view, String s) {
      super.onPageFinished(view, s);
      // The error layer is hidden only when a load finishes without error. The content left from
      // the failed page was wiped when the retry began.
      if (!loadFailed && errorLayout.getVisibility() == View.VISIBLE) {
        errorLayout.setVisibility(View.GONE);
      }
    }

    @Override public void onReceivedError(WebView webView, int i, String s, String s1) {
      super.onReceivedError(webView, i, s, s1);
      // The flag is set first so that later title callbacks blank the title; the error layer is
      // then shown over the page.
      loadFailed = true;
      errorLayout.setVisibility(View.VISIBLE);
      if (titleLayout != null) {
        titleLayout.setTitle("");
      }
    }
  }

  protected void onDestroy2() {
    // Destroys the WebView before calling the base onDestroy, and only prints any exception.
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
