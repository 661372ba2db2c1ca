package com.renvozo.library.openaccount.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.OpenAccountWebView;

/**
 * Shows the agreement page from the "url" extra in a WebView, with a tappable error layer that
 * reloads the page.
 */
public class OpenAccountUserAgreementActivity extends OpenAccountBaseActivity {

  private OpenAccountWebView webView;

  private View errorLayout;

  private String url;

  public static void start(Activity activity, String url, int requestCode) {
    Intent intent = new Intent(activity, OpenAccountUserAgreementActivity.class);
    intent.putExtra("url", url);
    // A negative requestCode starts the activity without expecting a result.
    if (requestCode >= 0) {
      activity.startActivityForResult(intent, requestCode);
    } else {
      activity.startActivity(intent);
    }
  }

  @Override void readIntentExtras() {
    url = getIntent().getStringExtra("url");
  }

  @Override void bindLayout() {
    setContentView(ResourceUtils.getLayoutId(this, "openaccount_user_agreement_activity"));
  }

  @Override void bindViews() {
    titleLayout = findViewById(ResourceUtils.getId(this, "account_user_agreement_layout"));
    webView = findViewById(ResourceUtils.getId(this, "account_user_agreement_web"));
    webView.setWebChromeClient(new TitleChromeClient());
    webView.setWebViewClient(new WebStateClient());
    errorLayout = findViewById(ResourceUtils.getId(this, "account_webview_net_error_layout"));
    errorLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        webView.reload();
      }
    });
    // Exceptions from loadUrl, for example when url is null, are logged and leave an empty page
    // rather than crashing.
    try {
      webView.loadUrl(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Set by onReceivedError and reset at each page start, so a page title never overwrites the
   * cleared title after a failure.
   */
  private boolean loadFailed = false;

  private class TitleChromeClient extends WebChromeClient {
    @Override public void onReceivedTitle(WebView wv, String s) {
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
      loadFailed = false;
    }

    @Override public void onPageFinished(WebView view, String s) {
      super.onPageFinished(view, s);
      // The error layer is hidden only when a load finishes without error. clearView first wipes
      // the content left from the failed page.
      if (!loadFailed && errorLayout.getVisibility() == View.VISIBLE) {
        webView.clearView();
        errorLayout.setVisibility(View.GONE);
      }
    }

    @Override public void onReceivedError(WebView webView, int i, String s, String s1) {
      super.onReceivedError(webView, i, s, s1);
      loadFailed = true;
      errorLayout.setVisibility(View.VISIBLE);
      if (titleLayout != null) {
        titleLayout.setTitle("");
      }
    }
  }

  @Override protected void onDestroy() {
    // Destroyed before super.onDestroy, with exceptions from a WebView already torn down caught
    // and logged.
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
