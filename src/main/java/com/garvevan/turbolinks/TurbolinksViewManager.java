/*
 * Registers TurbolinksView with React Native under the name "TurbolinksView" and creates each
 * instance with the current activity. It maps the url, messageHandler and background props to the
 * view's setters. It also declares the bubbling events the view emits, with the JavaScript prop
 * that receives each one. Named commands map to the integer constants below, and receiveCommand
 * switches on the same constants to call reload, evaluateJavascript or reloadCookies.
 */
package com.garvevan.turbolinks;

import android.support.annotation.Nullable;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class TurbolinksViewManager extends SimpleViewManager<TurbolinksView> {
    /**
     * Command ids are shared by getCommandsMap and receiveCommand; each must stay distinct and
     * match in both places.
     */
    public static final int COMMAND_RELOAD = 1;
    public static final int COMMAND_EVALUATE_JAVASCRIPT = 2;
    public static final int COMMAND_RELOAD_COOKIES = 3;

    @Override
    public TurbolinksView createViewInstance(ThemedReactContext reactContext) {
        // The view keeps this activity to start external links and to colour the window
        // background.
        TurbolinksView view = new TurbolinksView(reactContext, reactContext.getCurrentActivity());
        view.requestFocus();
        return view;
    }

    @Override
    public String getName() {
        return "TurbolinksView";
    }


    /**
     * Each new url prop starts a navigation through setUrl, which also resets the URL used by
     * reload.
     */
    @ReactProp(name = "url")
    public void setUrl(TurbolinksView view, String url) {
        view.setUrl(url);
    }

    @ReactProp(name = "messageHandler")
    public void setMessageHandler(TurbolinksView view, String handler) {
        view.setMessageHandler(handler);
    }

    /**
     * The prop arrives as a packed int colour and also repaints the hosting activity's window.
     */
    @ReactProp(name = "background")
    public void setBackground(TurbolinksView view, int color) {
        view.setBackgroundColor(color);
    }

    @Override
    public @Nullable Map getExportedCustomBubblingEventTypeConstants() {
        // Each key is an event name that TurbolinksView passes to receiveEvent, and the bubbled
        // name is the JavaScript prop that receives it. For example, "visit" reaches onVisit and
        // "error" reaches onError.
        return MapBuilder.builder()
                .put(
                        "visit",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onVisit")))
                .put(
                        "renderCompleted",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onRenderCompleted")))
                .put(
                        "message",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onMessage")))
                .put("error",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onError")))
                .put(
                        "requestFinished",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onRequestFinished")))
                .put(
                        "requestStarted",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onRequestStarted")))
                .build();
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // Gives JavaScript the name-to-id table it uses to dispatch commands; for example,
        // "reloadCookies" sends id 3.
        return
                MapBuilder.of(
                        "reload",
                        COMMAND_RELOAD,
                        "evaluateJavascript",
                        COMMAND_EVALUATE_JAVASCRIPT,
                        "reloadCookies",
                        COMMAND_RELOAD_COOKIES
                    );
    }

    @Override
    public void receiveCommand(
            TurbolinksView root, int commandId, @Nullable ReadableArray args) {
        // args is asserted non-null even for commands that take no arguments, so callers must
        // always pass an array.
        Assertions.assertNotNull(root);
        Assertions.assertNotNull(args);
        switch (commandId) {
            case COMMAND_RELOAD:
                root.reload();
                return;
            case COMMAND_EVALUATE_JAVASCRIPT:
                // The script to run is read from the first array element.
                root.evaluateJavascript(args.getString(0));
                return;
            case COMMAND_RELOAD_COOKIES:
                root.reloadCookies();
                return;

            // Any other id throws and names the id and this class; for example, id 4 gives
            // "Unsupported command 4 received by TurbolinksViewManager.".
            default:
                throw new IllegalArgumentException(String.format(
                        "Unsupported command %d received by %s.",
                        commandId,
                        getClass().getSimpleName()));
        }
    }
}
