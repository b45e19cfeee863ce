/*
 * Drives a TurbolinksView under Robolectric through TurbolinksPackage, its view manager,
 * updateProperties and receiveCommand. A stub RCTEventEmitter records every event sent to
 * JavaScript in events as a "name payload" string, so the tests compare those strings directly.
 * Page callbacks are fired by calling the WebViewClient the view installed on its WebView.
 */
package com.garvevan.turbolinks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurbolinksViewTest {
    private static final String URL = "http://example.com/home";
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private TurbolinksViewManager manager;
    private TurbolinksView view;
    private WebView webView;
    private WebViewClient browser;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplication());
        // Resuming the host gives the context a current activity; the first test checks that the
        // view picked up this same activity.
        reactContext.onHostResume(activity);
        reactContext.registerJSModule(RCTEventEmitter.class, (tag, name, event) -> events.add(name + " " + event));
        // Also checks that the package contributes no native modules.
        assertTrue(new TurbolinksPackage().createNativeModules(reactContext).isEmpty());
        manager = (TurbolinksViewManager) new TurbolinksPackage().createViewManagers(reactContext).get(0);
        view = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
        webView = view.session.getWebView();
        browser = shadowOf(webView).getWebViewClient();
        // Setting the url prop makes the first visit, so every test starts with "requestStarted
        // {}" as event 0. Later indexes such as get(1) and subList(1, 3) skip past it.
        setProp("url", URL);
    }

    private void setProp(String name, Object value) throws ReflectiveOperationException {
        manager.updateProperties(view, Collections.singletonMap(name, value));
    }

    @Test
    public void registeredUnderItsNameAndVisitsTheUrlProp() {
        assertEquals("TurbolinksView", manager.getName());
        assertSame(activity, view.activity);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("requestStarted {}"), events);
    }

    @Test
    public void pageEventsReachJs() {
        // A finished page should hide the progress view and emit requestFinished, then
        // renderCompleted carrying the page title.
        browser.onPageFinished(webView, URL);
        assertEquals(View.GONE, view.progressView.getVisibility());
        // The expected payloads give a host-lookup failure code 1 and any other error code 0, each
        // with the raw error or HTTP status as statusCode.
        browser.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", URL);
        browser.onReceivedError(webView, 7, "positive", URL);
        browser.onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(Arrays.asList("requestStarted {}", "requestFinished {}", "renderCompleted {title=" + URL + "}",
                "error {code=1, statusCode=-2}", "error {code=0, statusCode=7}", "error {code=0, statusCode=404}"), events);
    }

    @Test
    public void sameHostLinkEmitsVisitAndOtherHostOpensAnIntent() {
        // Both links are intercepted. The same-host link only emits a visit and loads nothing,
        // while a different host, even a subdomain, emits nothing and is handed to an ACTION_VIEW
        // intent.
        assertTrue(browser.shouldOverrideUrlLoading(webView, "http://example.com/next"));
        assertTrue(browser.shouldOverrideUrlLoading(webView, "http://sub.example.com/away"));
        assertEquals("visit {action=advance, url=http://example.com/next}", events.get(1));
        assertEquals(2, events.size());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://sub.example.com/away", intent.getDataString());
    }

    @Test
    public void postMessageEmitsMessageUnderEitherHandlerName() throws Exception {
        ((TurbolinksView) shadowOf(webView).getJavascriptInterface("turbolinksDemo")).postMessage("one");
        setProp("messageHandler", "native");
        ((TurbolinksView) shadowOf(webView).getJavascriptInterface("native")).postMessage("two");
        assertEquals(Arrays.asList("message {message=one}", "message {message=two}"), events.subList(1, 3));
    }

    @Test
    public void commandsReachTheWebView() throws Exception {
        Map<String, Integer> commands = manager.getCommandsMap();
        setProp("url", "http://example.com/other");
        // reload should load the current url prop, which was changed just above.
        manager.receiveCommand(view, commands.get("reload"), index -> null);
        assertEquals("http://example.com/other", shadowOf(webView).getLastLoadedUrl());
        manager.receiveCommand(view, commands.get("evaluateJavascript"), index -> "document.title");
        assertEquals("document.title", shadowOf(webView).getLastEvaluatedJavascript());
        CookieManager.getInstance().setCookie(URL, "session=1");
        manager.receiveCommand(view, commands.get("reloadCookies"), index -> null);
        // reloadCookies should leave no cookie for the page's URL.
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertEquals(4, events.size());
        try {
            // Unknown command ids must be rejected with IllegalArgumentException.
            manager.receiveCommand(view, 99, index -> null);
            throw new AssertionError("unknown command accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void backgroundPropColoursViewContainerProgressAndWindow() throws Exception {
        setProp("background", Color.RED);
        // One background prop colours the view, its inner container, the progress view and the
        // activity window's decor view.
        for (View coloured : new View[] {view, view.turbolinksView, view.progressView, activity.getWindow().getDecorView()}) {
            assertEquals(Color.RED, ((ColorDrawable) coloured.getBackground()).getColor());
        }
    }

    @Test
    public void exportedMapsNameTheEmittedEventsAndCommands() {
        Map<String, Map<String, Map<String, String>>> bubbling = manager.getExportedCustomBubblingEventTypeConstants();
        assertEquals(new HashSet<>(Arrays.asList("visit", "renderCompleted", "message", "error",
                "requestFinished", "requestStarted")), bubbling.keySet());
        assertEquals("onRenderCompleted", bubbling.get("renderCompleted").get("phasedRegistrationNames").get("bubbled"));
        // Exactly three commands, numbered 1 to 3.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), new HashSet<>(manager.getCommandsMap().values()));
    }
}
