// Stand-in for ExoPlayer's cast extension (not served): a Player over the cast session's
// RemoteMediaClient; after the session ends it answers with that session's last state.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.Collections;
import java.util.List;

public final class CastPlayer extends BasePlayer implements CastStateListener {
    private final CastContext castContext;
    private final ListenerSet<EventListener> listeners = new ListenerSet<>(Looper.getMainLooper(),
            Clock.DEFAULT, (listener, flags) -> listener.onEvents(this, new Events(flags)));
    private SessionAvailabilityListener sessionAvailabilityListener;
    private RemoteMediaClient remoteMediaClient;
    private boolean sessionAvailable;

    public CastPlayer(CastContext castContext) {
        this.castContext = castContext;
        castContext.addCastStateListener(this);
        onCastStateChanged(castContext.getCastState());
    }

    @Override
    public void onCastStateChanged(int newState) {
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if ((session != null) == sessionAvailable) {
            return;
        }
        sessionAvailable = session != null;
        if (sessionAvailable) {
            remoteMediaClient = session.getRemoteMediaClient();
        }
        if (sessionAvailabilityListener != null) {
            if (sessionAvailable) {
                sessionAvailabilityListener.onCastSessionAvailable();
            } else {
                sessionAvailabilityListener.onCastSessionUnavailable();
            }
        }
    }

    public boolean isCastSessionAvailable() {
        return sessionAvailable;
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public void loadItems(MediaQueueItem[] items, int startIndex, long positionMs, int repeatMode) {
        // Passes repeatMode to the receiver unchanged and reports READY at once, while ExoPlayer
        // converts the repeat mode and takes the state from the receiver's status updates.
        remoteMediaClient.queueLoad(items, startIndex, repeatMode, positionMs, null);
        listeners.sendEvent(EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlaybackStateChanged(STATE_READY));
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // Always jumps by queue item, even when the index is the current one, where ExoPlayer
        // seeks inside the current item instead.
        remoteMediaClient.queueJumpToItem(
                remoteMediaClient.getMediaQueue().itemIdAtIndex(windowIndex), positionMs, null);
        listeners.sendEvent(EVENT_POSITION_DISCONTINUITY,
                listener -> listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady) {
            remoteMediaClient.play();
        } else {
            remoteMediaClient.pause();
        }
        listeners.sendEvent(EVENT_PLAY_WHEN_READY_CHANGED, listener -> listener.onPlayWhenReadyChanged(
                playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
    }

    @Override
    public boolean getPlayWhenReady() {
        return remoteMediaClient != null && remoteMediaClient.isPlaying();
    }

    @Override
    public int getPlaybackState() {
        // Gives only READY or IDLE, while ExoPlayer also reports BUFFERING from the receiver's
        // player state.
        return remoteMediaClient != null && remoteMediaClient.getCurrentItem() != null ? STATE_READY : STATE_IDLE;
    }

    @Override
    public int getCurrentWindowIndex() {
        MediaQueueItem item = remoteMediaClient == null ? null : remoteMediaClient.getCurrentItem();
        return item == null ? 0 : remoteMediaClient.getMediaQueue().indexOfItemWithId(item.getItemId());
    }

    @Override
    public long getCurrentPosition() {
        return remoteMediaClient == null ? 0 : remoteMediaClient.getApproximateStreamPosition();
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }

    @Override
    public void release() {
        castContext.removeCastStateListener(this);
        listeners.release();
    }

    @Override public void addListener(EventListener listener) { listeners.add(listener); }
    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    @Override public Looper getApplicationLooper() { return Looper.getMainLooper(); }
    /**
     * Reports no available commands, while ExoPlayer's CastPlayer reports play, pause and seek
     * commands among others.
     */
    @Override public Commands getAvailableCommands() { return Commands.EMPTY; }
    /**
     * The timeline is always empty here, while ExoPlayer builds one window for each queue item.
     */
    @Override public Timeline getCurrentTimeline() { return Timeline.EMPTY; }
    @Override public int getCurrentPeriodIndex() { return getCurrentWindowIndex(); }
    @Override public long getDuration() { return C.TIME_UNSET; }
    @Override public long getBufferedPosition() { return getCurrentPosition(); }
    @Override public long getContentBufferedPosition() { return getCurrentPosition(); }
    @Override public long getTotalBufferedDuration() { return 0; }
    @Override public boolean isLoading() { return false; }
    @Override public boolean isPlayingAd() { return false; }
    @Override public int getCurrentAdGroupIndex() { return C.INDEX_UNSET; }
    @Override public int getCurrentAdIndexInAdGroup() { return C.INDEX_UNSET; }
    @Override public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }
    @Override public ExoPlaybackException getPlayerError() { return null; }
    @Override public MediaMetadata getMediaMetadata() { return MediaMetadata.EMPTY; }
    @Override public List<Metadata> getCurrentStaticMetadata() { return Collections.emptyList(); }
    @Override public TrackGroupArray getCurrentTrackGroups() { return TrackGroupArray.EMPTY; }
    @Override public TrackSelectionArray getCurrentTrackSelections() { return new TrackSelectionArray(); }
    @Override public List<Cue> getCurrentCues() { return Collections.emptyList(); }
    @Override public int getRepeatMode() { return REPEAT_MODE_OFF; }
    /**
     * Ignored here, while ExoPlayer sends the repeat mode to the receiver.
     */
    @Override public void setRepeatMode(int repeatMode) {}
    @Override public boolean getShuffleModeEnabled() { return false; }
    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) {}
    @Override public PlaybackParameters getPlaybackParameters() { return PlaybackParameters.DEFAULT; }
    @Override public void setPlaybackParameters(PlaybackParameters playbackParameters) {}
    /**
     * These MediaItem methods do nothing here, while ExoPlayer converts the items and loads or
     * edits the receiver's queue.
     */
    @Override public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {}
    @Override public void setMediaItems(List<MediaItem> mediaItems, int startWindowIndex, long startPositionMs) {}
    @Override public void addMediaItems(int index, List<MediaItem> mediaItems) {}
    @Override public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {}
    @Override public void removeMediaItems(int fromIndex, int toIndex) {}
    @Override public void prepare() {}
    /**
     * Does nothing here, while ExoPlayer stops playback on the receiver.
     */
    @Override public void stop(boolean reset) {}
    @Override public AudioAttributes getAudioAttributes() { return AudioAttributes.DEFAULT; }
    @Override public float getVolume() { return 1; }
    @Override public void setVolume(float volume) {}
    @Override public DeviceInfo getDeviceInfo() { return DeviceInfo.UNKNOWN; }
    @Override public int getDeviceVolume() { return 0; }
    @Override public boolean isDeviceMuted() { return false; }
    @Override public void setDeviceVolume(int volume) {}
    @Override public void increaseDeviceVolume() {}
    @Override public void decreaseDeviceVolume() {}
    @Override public void setDeviceMuted(boolean muted) {}
    @Override public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }
    @Override public void clearVideoSurface() {}
    @Override public void clearVideoSurface(Surface surface) {}
    @Override public void setVideoSurface(Surface surface) {}
    @Override public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {}
    @Override public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {}
    @Override public void setVideoSurfaceView(SurfaceView surfaceView) {}
    @Override public void clearVideoSurfaceView(SurfaceView surfaceView) {}
    @Override public void setVideoTextureView(TextureView textureView) {}
    @Override public void clearVideoTextureView(TextureView textureView) {}
}
