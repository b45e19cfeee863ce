/*
 * Runs the app's two hosts under Robolectric and prints what they do. PlayerActivity gets the
 * shared test intent with a subtitle, waits until the subtitle button shows, prints the player's
 * state, and is then torn down. A TurbolinksView is next built on a plain activity and pointed at
 * a page from the test server; its page callbacks and a command are fired, and each event sent to
 * JavaScript is printed.
 */
package com.garvevan.video.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.garvevan.R;
import com.garvevan.turbolinks.TurbolinksPackage;
import com.garvevan.turbolinks.TurbolinksView;
import com.garvevan.turbolinks.TurbolinksViewManager;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Starts the program under Robolectric, playing its hosts (Android and React Native). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, PlayerActivityTest.intent(true, new Bundle())).setup();
        PlayerActivity activity = controller.get();
        SimpleExoPlayer player = PlayerActivityTest.localPlayer(activity);
        View subtitleButton = activity.findViewById(R.id.exo_track_select);
        // The subtitle button appears only after the subtitle track has loaded, so this wait also
        // means the media was fetched.
        PlayerActivityTest.waitFor(() -> subtitleButton.getVisibility() == View.VISIBLE);
        System.out.println("player: " + player.getClass().getSimpleName() + ", items: " + player.getMediaItemCount()
                + ", current: " + player.getCurrentMediaItem().mediaMetadata.title
                + ", state: " + player.getPlaybackState() + " (3 = ready), playing: " + player.isPlaying()
                + ", subtitle button shown: " + (subtitleButton.getVisibility() == View.VISIBLE));
        // The player activity is fully destroyed before the web view part starts, so the two hosts
        // don't overlap.
        controller.pause().stop().destroy();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(host.getApplication());
        reactContext.onHostResume(host);
        // Prints each event the view sends to JavaScript, in place of a JavaScript side.
        reactContext.registerJSModule(RCTEventEmitter.class,
                (tag, name, event) -> System.out.println("event to JS: " + name + " " + event));
        TurbolinksViewManager manager =
                (TurbolinksViewManager) new TurbolinksPackage().createViewManagers(reactContext).get(0);
        TurbolinksView view = manager.createViewInstance(new ThemedReactContext(reactContext, host));
        String page = PlayerActivityTest.serve() + "page.html";
        manager.updateProperties(view, Collections.singletonMap("url", page));
        // The WebView is reached as the first child of the view's first child.
        WebView webView = (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        WebViewClient browser = shadowOf(webView).getWebViewClient();
        browser.onPageFinished(webView, page);
        // The next.html link is on the same host as the page, so it comes out as a visit event
        // rather than an external intent.
        browser.shouldOverrideUrlLoading(webView, PlayerActivityTest.serve() + "next.html");
        manager.receiveCommand(view, manager.getCommandsMap().get("evaluateJavascript"), index -> "document.title");
        System.out.println("evaluated: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
