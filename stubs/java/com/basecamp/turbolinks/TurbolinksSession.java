// Stand-in for Turbolinks for Android (not served): a session over a real WebView that visits
// locations and hands the adapter what the page does.
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    private final WebView webView;
    private TurbolinksAdapter adapter;
    private View progressView;

    private TurbolinksSession(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                adapter.onPageFinished();
                progressView.setVisibility(View.GONE);
                adapter.visitCompleted();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                adapter.onReceivedError(errorCode);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                adapter.requestFailedWithStatusCode(response.getStatusCode());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                adapter.visitProposedToLocationWithAction(url, "advance");
                return true;
            }
        });
    }

    public static TurbolinksSession getNew(Context context) {
        return new TurbolinksSession(context);
    }

    public TurbolinksSession activity(Activity activity) {
        // The activity is ignored here, while the library keeps it and refuses to visit without
        // one.
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        view.addView(webView);
        return this;
    }

    /**
     * Both indicator arguments are ignored here, while the library shows the indicator only after
     * the given delay.
     */
    public TurbolinksSession progressView(View progressView, int progressIndicatorId, int progressIndicatorDelay) {
        this.progressView = progressView;
        return this;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Nothing checks for an adapter, activity or view first here, unlike the library, which throws
     * when one is missing.
     */
    public void visit(String location) {
        if (progressView.getParent() == null) {
            ((TurbolinksView) webView.getParent()).addView(progressView);
        }
        progressView.setVisibility(View.VISIBLE);
        webView.loadUrl(location);
    }

    public WebView getWebView() {
        return webView;
    }
}
