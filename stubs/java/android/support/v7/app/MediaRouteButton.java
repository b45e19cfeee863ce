// Stand-in for Android's mediarouter-v7 (not served): the cast button, showing its indicator.
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteSelector routeSelector;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        routeSelector = selector;
    }

    public void setRemoteIndicatorDrawable(Drawable remoteIndicator) {
        // Becomes the view's background here, unlike the library, which draws it itself.
        setBackground(remoteIndicator);
    }
}
