/*
 * Keeps one playback session across two players: a local SimpleExoPlayer built from the HLS
 * sources, and a CastPlayer fed a matching queue. Exactly one of them is current at a time.
 * setCurrentPlayer carries the item index, position and play/pause state from the old player to
 * the new one, and swaps which view is visible. Both players and the cast session report back to
 * this object, and only the current player's events reach the listener. Build it through
 * createPlayerManager, then set the listener, and call release when done.
 */
package com.garvevan.video.activities;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the sources on a local SimpleExoPlayer, or on a CastPlayer while a cast session is available.
 */
public class PlayerManager implements Player.Listener, SessionAvailabilityListener {
    /**
     * Callbacks for the owner of this manager; they are only invoked after
     * setPlayerStateChangedListener has supplied a non-null listener.
     */
    public interface PlayerStateChangedListener {
        void playerStateChanged(boolean playWhenReady, int playbackState);

        void playerChanged(Player player);

        void itemIndexChanged(int currentWindowIndex);
    }

    private final PlayerView localPlayerView;
    private final PlayerControlView castControlView;
    private final SimpleExoPlayer exoPlayer;
    private final CastPlayer castPlayer;
    private final ArrayList<PlayerActivity.VideoSource> sources;
    private final MuxStatsExoPlayer muxStats;
    private PlayerStateChangedListener playerStateChangedListener;
    /**
     * Null only until the factory's first setCurrentPlayer call; every public method after that
     * relies on it being set.
     */
    private Player currentPlayer;
    /**
     * Last item index reported through itemIndexChanged; INDEX_UNSET forces the next
     * updateCurrentItemIndex call to report whatever index it finds.
     */
    private int currentItemIndex = C.INDEX_UNSET;

    /**
     * No listener is set yet at this point, so neither switch made here calls playerChanged or
     * itemIndexChanged. If a cast session already exists, the manager comes back with the cast
     * player current.
     */
    public static PlayerManager createPlayerManager(PlayerView playerView, PlayerControlView castControlView,
                                                    Context context, CastContext castContext,
                                                    ArrayList<PlayerActivity.VideoSource> sources,
                                                    DefaultTrackSelector trackSelector,
                                                    CustomerPlayerData customerPlayerData) {
        PlayerManager playerManager = new PlayerManager(playerView, castControlView, context, castContext,
                sources, trackSelector, customerPlayerData);
        // The local player goes first so it takes the previousPlayer == null branch and starts
        // playing; a following switch to cast then carries its index, position and play state
        // over.
        playerManager.setCurrentPlayer(playerManager.exoPlayer);
        if (playerManager.castPlayer.isCastSessionAvailable()) {
            playerManager.onCastSessionAvailable();
        }
        return playerManager;
    }

    private PlayerManager(PlayerView playerView, PlayerControlView castControlView, Context context,
                          CastContext castContext, ArrayList<PlayerActivity.VideoSource> sources,
                          DefaultTrackSelector trackSelector, CustomerPlayerData customerPlayerData) {
        this.localPlayerView = playerView;
        this.castControlView = castControlView;
        this.sources = sources;

        exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        exoPlayer.addListener(this);
        // Each source becomes one item in source order, so window i of the local player and queue
        // item i from buildQueue name the same video, which keeps index hand-offs between players
        // consistent.
        List<MediaItem> mediaItems = new ArrayList<>();
        for (PlayerActivity.VideoSource source : sources) {
            List<MediaItem.Subtitle> subtitles = new ArrayList<>();
            for (PlayerActivity.Subtitle subtitle : source.subtitles) {
                // Every subtitle is declared as WebVTT with its locale, and every stream below is
                // declared as HLS, whatever its URI looks like.
                subtitles.add(new MediaItem.Subtitle(subtitle.uri, MimeTypes.TEXT_VTT, subtitle.locale));
            }
            mediaItems.add(new MediaItem.Builder()
                    .setUri(source.uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .setMediaMetadata(
                            new com.google.android.exoplayer2.MediaMetadata.Builder().setTitle(source.title).build())
                    .setSubtitles(subtitles)
                    .build());
        }
        exoPlayer.setMediaItems(mediaItems);
        // Prepared at once, so the local player starts loading even if a cast session takes over
        // right after construction.
        exoPlayer.prepare();
        playerView.setPlayer(exoPlayer);
        // Analytics run only when customer data is given; release checks for null for this reason.
        muxStats = customerPlayerData == null ? null
                : new MuxStatsExoPlayer(context, exoPlayer, "PlayerActivity", customerPlayerData);

        castPlayer = new CastPlayer(castContext);
        castPlayer.addListener(this);
        // Makes onCastSessionAvailable and onCastSessionUnavailable switch the current player as
        // sessions start and end.
        castPlayer.setSessionAvailabilityListener(this);
        castControlView.setPlayer(castPlayer);
    }

    public Player getCurrentPlayer() {
        return currentPlayer;
    }

    public void setPlayerStateChangedListener(PlayerStateChangedListener listener) {
        playerStateChangedListener = listener;
    }

    /**
     * Acts on whichever player is current, so after a switch to cast this seeks the remote queue,
     * not the hidden local player.
     */
    public void setCurrentPosition(int windowIndex, long positionMs) {
        currentPlayer.seekTo(windowIndex, positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        currentPlayer.setPlayWhenReady(playWhenReady);
    }

    public void release() {
        if (muxStats != null) {
            muxStats.release();
        }
        // The session listener is cleared before the cast player is released, so later session
        // changes no longer call setCurrentPlayer on released players. The view is detached before
        // the local player is released.
        castPlayer.setSessionAvailabilityListener(null);
        castPlayer.release();
        localPlayerView.setPlayer(null);
        exoPlayer.release();
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        // Both players share this listener, so events from the inactive player are dropped, as is
        // everything while no listener is set.
        if (player != currentPlayer || playerStateChangedListener == null) {
            return;
        }
        if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
            playerStateChangedListener.playerStateChanged(player.getPlayWhenReady(), player.getPlaybackState());
        }
        // Seeks and item transitions can change the window index; updateCurrentItemIndex reports
        // it only when it differs from the last one reported.
        if (events.containsAny(Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_MEDIA_ITEM_TRANSITION)) {
            updateCurrentItemIndex();
        }
    }

    @Override
    public void onCastSessionAvailable() {
        setCurrentPlayer(castPlayer);
    }

    @Override
    public void onCastSessionUnavailable() {
        setCurrentPlayer(exoPlayer);
    }

    /**
     * Precondition: playerStateChangedListener is non-null. Both callers check this before
     * calling.
     */
    private void updateCurrentItemIndex() {
        int index = currentPlayer.getCurrentWindowIndex();
        if (index != currentItemIndex) {
            currentItemIndex = index;
            playerStateChangedListener.itemIndexChanged(index);
        }
    }

    private void setCurrentPlayer(Player player) {
        Player previousPlayer = currentPlayer;
        currentPlayer = player;
        localPlayerView.setVisibility(player == exoPlayer ? View.VISIBLE : View.GONE);
        castControlView.setVisibility(player == castPlayer ? View.VISIBLE : View.GONE);

        // Only the first call has no previous player, and playback then simply starts.
        if (previousPlayer == null) {
            player.setPlayWhenReady(true);
        } else {
            int windowIndex = previousPlayer.getCurrentWindowIndex();
            long positionMs = previousPlayer.getCurrentPosition();
            boolean playWhenReady = previousPlayer.getPlayWhenReady();
            // The local player is paused so it doesn't keep playing alongside the cast device. The
            // cast receiver loads the whole queue starting at the local position, for example item
            // 1 at 4000 ms, with repeat off.
            if (player == castPlayer) {
                exoPlayer.setPlayWhenReady(false);
                castPlayer.loadItems(buildQueue(), windowIndex, positionMs, Player.REPEAT_MODE_OFF);
            } else {
                // Going back to local, the local player still holds every item, so seeking to the
                // cast index and position is enough.
                exoPlayer.seekTo(windowIndex, positionMs);
            }
            // The new player inherits play or pause from the old one rather than always starting.
            player.setPlayWhenReady(playWhenReady);
        }
        if (playerStateChangedListener != null) {
            playerStateChangedListener.playerChanged(player);
            // Reset so the listener hears the new player's index even when it matches the one
            // reported for the old player.
            currentItemIndex = C.INDEX_UNSET;
            updateCurrentItemIndex();
        }
    }

    /**
     * Builds one queue item per source in the same order as the local media items, each titled as
     * a movie and given a preview image only when previewUrl is non-null. An empty source list
     * gives an empty array.
     */
    private MediaQueueItem[] buildQueue() {
        MediaQueueItem[] items = new MediaQueueItem[sources.size()];
        for (int i = 0; i < items.length; i++) {
            PlayerActivity.VideoSource source = sources.get(i);
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, source.title);
            if (source.previewUrl != null) {
                metadata.addImage(new WebImage(Uri.parse(source.previewUrl)));
            }
            items[i] = new MediaQueueItem.Builder(
                    new MediaInfo.Builder(source.uri.toString()).setMetadata(metadata).build()).build();
        }
        return items;
    }
}
