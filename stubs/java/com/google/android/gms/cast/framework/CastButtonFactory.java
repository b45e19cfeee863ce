// Stand-in for Google Cast (a device).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;

public final class CastButtonFactory {
    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
        // The Cast library uses CastContext's merged selector instead.
        mediaRouteButton.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
    }
}
