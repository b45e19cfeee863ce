// Stand-in for the Mux analytics SDK (an analytics service, not served): follows the player's
// events and records them in the log under the customer data; sends nothing anywhere.
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mux.stats.sdk.core.model.CustomerPlayerData;

public class MuxStatsExoPlayer implements Player.Listener {
    private final SimpleExoPlayer player;
    private final CustomerPlayerData customerPlayerData;

    public MuxStatsExoPlayer(Context context, SimpleExoPlayer player, String playerName,
                             CustomerPlayerData customerPlayerData) {
        this.player = player;
        this.customerPlayerData = customerPlayerData;
        player.addListener(this);
        record("viewinit " + playerName);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        record(isPlaying ? "playing" : "pause");
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            record("ended");
        }
    }

    public void release() {
        player.removeListener(this);
        record("viewend");
    }

    /**
     * Writes only to the Android log, while the Mux SDK sends these events to its collection
     * service.
     */
    private void record(String event) {
        Log.i("MuxStats", customerPlayerData.getEnvironmentKey() + " viewer="
                + customerPlayerData.getViewerUserId() + " sub_property="
                + customerPlayerData.getSubPropertyId() + ": " + event);
    }
}
