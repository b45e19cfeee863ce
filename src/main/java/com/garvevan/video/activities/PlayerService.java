/*
 * Hands itself to a bound caller through LocalBinder, which then passes in the player to show. The
 * first setPlayer call builds a PlayerNotificationManager on the playback channel, and later calls
 * reuse it. The notification title comes from the current media item's metadata; no tap intent,
 * body text or large icon is supplied.
 */
package com.garvevan.video.activities;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import com.garvevan.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

/**
 * Bound while the app is in the background: shows the playback notification, with its controls,
 * for the player it is handed. The notification goes when the service is destroyed.
 */
public class PlayerService extends Service implements PlayerNotificationManager.MediaDescriptionAdapter {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    private final IBinder binder = new LocalBinder();
    private PlayerNotificationManager playerNotificationManager;

    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Built once on first use and reused afterwards, so repeated setPlayer calls only repoint
        // the same notification.
        if (playerNotificationManager == null) {
            playerNotificationManager = new PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID, this)
                    .setChannelNameResourceId(R.string.playback_channel_name)
                    .build();
        }
        playerNotificationManager.setPlayer(player);
    }

    @Override
    public CharSequence getCurrentContentTitle(Player player) {
        MediaItem item = player.getCurrentMediaItem();
        // An empty title when the player has no current item, rather than null.
        return item == null ? "" : item.mediaMetadata.title;
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        return null;
    }

    @Override
    public CharSequence getCurrentContentText(Player player) {
        return null;
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (playerNotificationManager != null) {
            // Null when setPlayer was never called, in which case there is nothing to detach.
            playerNotificationManager.setPlayer(null);
        }
        super.onDestroy();
    }
}
