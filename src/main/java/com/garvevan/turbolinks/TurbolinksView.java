/*
 * Hosts a Turbolinks web view inside a layout that React Native can embed, and turns Turbolinks
 * session callbacks and page-posted messages into named events. Those events go to JavaScript
 * through RCTEventEmitter, keyed by this view's id. The constructor builds the inner view and
 * inflates a progress overlay. It then ties a new TurbolinksSession to the activity, this adapter
 * and the inner view, and registers this object as a JavaScript interface. Navigation starts in
 * setUrl, which records currentUrl and visits it. reload and reloadCookies revisit that URL, and
 * proposed visits are checked against its host.
 */
package com.garvevan.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.garvevan.R;

import java.util.Objects;

public class TurbolinksView extends LinearLayout implements TurbolinksAdapter {
    com.basecamp.turbolinks.TurbolinksView turbolinksView;

    /**
     * Last URL given to setUrl: reload revisits it and proposed visits compare their host with it.
     * It stays null until setUrl first runs.
     */
    public String currentUrl;
    TurbolinksSession session;
    View progressView;

    Activity activity;

    /**
     * Name under which page scripts reach postMessage; setMessageHandler registers this object
     * again under a new name.
     */
    public String messageHandler = "turbolinksDemo";

    public TurbolinksView(Context context, Activity activity) {
        super(context);

        this.activity = activity;
        turbolinksView = new com.basecamp.turbolinks.TurbolinksView(context);
        turbolinksView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        addView(turbolinksView);

        // Inflated with turbolinksView as the parent for layout params but not attached (false);
        // the session takes it as its progress view, with R.id.stub naming the indicator inside
        // it.
        progressView = LayoutInflater.from(context).inflate(R.layout.turbolinks_progress, turbolinksView, false);

        session = TurbolinksSession.getNew(context)
                .activity(activity)
                .adapter(this)
                .view(turbolinksView)
                .progressView(progressView, R.id.stub, 0);

            // Exposes the @JavascriptInterface methods, here postMessage, to page scripts under
            // the messageHandler name.
            session.addJavascriptInterface(this, messageHandler);
    }

    @Override
    public void onPageFinished() {
        WritableMap event = Arguments.createMap();

        // The cast holds because TurbolinksViewManager creates this view with a
        // ThemedReactContext, which is a ReactContext.
        ReactContext reactContext = (ReactContext)getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(),
            "requestFinished",
            event);
    }

    @Override
    public void onReceivedError(int errorCode) {
        WritableMap event = Arguments.createMap();
        // Positive error codes are sent with code 0 and all others with code 1, and the raw value
        // always goes in statusCode. For example, errorCode 404 gives code 0 and statusCode 404,
        // while -2 gives code 1 and statusCode -2.
        if (errorCode > 0) {
            event.putInt("code", 0);
        } else {
            event.putInt("code", 1);
        }
        event.putInt("statusCode", errorCode);
        ReactContext reactContext = (ReactContext)getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "error",
                event);

    }
    @Override
    public void pageInvalidated() {
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        WritableMap event = Arguments.createMap();

        // Status-code failures always use code 0, the same as positive codes in onReceivedError,
        // and share the one "error" event name.
        event.putInt("code", 0);
        event.putInt("statusCode", statusCode);

        ReactContext reactContext = (ReactContext)getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "error",
                event);
    }

    @Override
    public void visitCompleted() {
        WritableMap event = Arguments.createMap();

        // Reads the title from the session's web view after the visit has rendered, so JavaScript
        // gets the new page's title.
        event.putString("title", session.getWebView().getTitle());
        ReactContext reactContext = (ReactContext)getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "renderCompleted",
                event);
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        // Only a location on the same host as currentUrl becomes a "visit" event, and the native
        // side does not navigate in that case; JavaScript decides. Objects.equals treats two null
        // hosts as equal. A location on any other host is handed to an ACTION_VIEW intent, so
        // another app opens it.
        if (Objects.equals(Uri.parse(currentUrl).getHost(), Uri.parse(location).getHost())) {
            WritableMap event = Arguments.createMap();

            event.putString("url", location);
            event.putString("action", action);
            ReactContext reactContext = (ReactContext)getContext();
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    getId(),
                    "visit",
                    event);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
            activity.startActivity(intent);
        }
    }

    /**
     * WebView calls this on its JavaScript thread, not the UI thread. The string is forwarded
     * unchanged as the "message" field.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        WritableMap event = Arguments.createMap();

        event.putString("message", message);
        ReactContext reactContext = (ReactContext)getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "message",
                event);
    }

    public void visit(String location) {
        // The session visit begins first, then "requestStarted" is emitted; the matching
        // "requestFinished" comes later from onPageFinished.
        session.visit(location);

        WritableMap event = Arguments.createMap();

        ReactContext reactContext = (ReactContext)getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "requestStarted",
                event);
    }

    public void reload() {
        visit(currentUrl);
    }

    public void evaluateJavascript(String script) {
        // The callback is empty, so the script's result is discarded and callers get nothing back.
        session.getWebView().evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    public void reloadCookies() {
        // On API 22 and later, every cookie is removed and the change is flushed to storage. Older
        // versions remove only session cookies, inside a CookieSyncManager sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.getInstance();
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        // Revisits currentUrl so the page loads again without the cleared cookies.
        reload();
    }

    public void setUrl(String url) {
        // currentUrl is set before visit so that later reloads and host checks use the new URL.
        currentUrl = url;
        visit(url);
    }

    public void setMessageHandler(String handler) {
        messageHandler = handler;
        session.addJavascriptInterface(this, messageHandler);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Paints the same colour on this layout, the inner view, the progress overlay and the
        // activity's window decor.
        super.setBackgroundColor(color);
        turbolinksView.setBackground(new ColorDrawable(color));
        progressView.setBackground(new ColorDrawable(color));

        activity.getWindow().getDecorView().setBackgroundColor(color);
    }
}
