// Stand-in for React Native's bridge (the host program).
// The host creates views, sets props through the @ReactProp setters and sends commands.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public void updateProperties(T view, Map<String, Object> props) throws ReflectiveOperationException {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                // Passes each prop value unconverted, while React Native converts it to the
                // setter's type and uses the annotation's default for null.
                method.invoke(this, view, props.get(prop.name()));
            }
        }
    }

    public Map getExportedCustomBubblingEventTypeConstants() {
        return null;
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }
}
