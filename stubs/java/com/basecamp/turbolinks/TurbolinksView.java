// Stand-in for Turbolinks for Android (not served): the container that a session puts its web
// view and progress view in.
package com.basecamp.turbolinks;

import android.content.Context;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {
    public TurbolinksView(Context context) {
        super(context);
    }
}
