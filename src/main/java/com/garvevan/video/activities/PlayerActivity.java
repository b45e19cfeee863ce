/*
 * Plays a playlist of HLS videos passed in the launching intent, full screen, with optional
 * casting, subtitle selection, background play and Mux analytics data. onCreate wires the views,
 * cast button and close buttons, builds the track selector (restoring saved parameters), then
 * turns the intent's bundles into VideoSource objects and hands them to a PlayerManager whose
 * current player may be a SimpleExoPlayer or a CastPlayer. onPause snapshots position and play
 * state from whichever player is current; onSaveInstanceState stores that snapshot and
 * initializePlayerManager restores it. The manager's listener callbacks toggle the subtitle
 * button, keep the screen on during active playback and load cast preview images off the main
 * thread.
 */
package com.garvevan.video.activities;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.garvevan.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener{
    private PlayerControlView castControlView;
    private ImageView castPreviewImage;
    private PlayerManager playerManager;
    /**
     * Set by onPause only when it paused a playing local player; onResume consumes it once to
     * restart playback, then clears it.
     */
    private boolean startWhenForeground = false;
    /**
     * Defaults to true until an onPause snapshot or restored state overwrites it.
     */
    private boolean playWhenReady = true;
    /**
     * Window index and content position captured in onPause, saved with the instance state and
     * passed to setCurrentPosition after recreation.
     */
    private int currentWindow;
    private long playbackPosition;
    private PlayerView playerView;
    private ImageButton trackSelectorButton;

    /**
     * Shared with the player manager; read here to find text renderers and to open the selection
     * dialog, and its live parameters are what gets saved.
     */
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private BackgroundPlayerManager backgroundPlayerManager;
    /**
     * Comes from the intent's options bundle; when true a BackgroundPlayerManager is created and
     * onPause leaves the local player running.
     */
    private boolean playInBackground;
    /**
     * Stays null unless the options bundle carries a muxPlayerData bundle.
     */
    private CustomerPlayerData customerPlayerData;
    private CastContext mCastContext;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Kept so onDestroy can remove this same instance from the shared CastContext.
     */
    private CastStateListener castStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        trackSelectorButton = findViewById(R.id.exo_track_select);
        // Clicks go to this activity's onClick, which reads the renderer index from the button's
        // tag.
        trackSelectorButton.setOnClickListener(this);
        playerView = findViewById(R.id.video_view);
        castControlView = findViewById(R.id.cast_control_view);
        castPreviewImage = findViewById(R.id.cast_preview);

        // Must run before initializePlayerManager because it assigns mCastContext, which the
        // manager receives.
        initializeCastButton();
        // Looks up exo_close inside playerView and castControlView, so both must already be
        // assigned.
        initializeCloseButton();


        // Init track selector
        if (savedInstanceState != null) {
            // Restored parameters keep the viewer's track choice across recreation, such as a
            // rotation.
            trackSelectorParameters = savedInstanceState.getParcelable("trackSelectorParameters");
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        }
        trackSelector = new DefaultTrackSelector();
        trackSelector.setParameters(trackSelectorParameters);

        // A missing playInBackground key falls back to false, leaving backgroundPlayerManager
        // null.
        playInBackground = getIntent().getBundleExtra("options").getBoolean("playInBackground", false);

        // Player Manager
        if (playInBackground) {
            backgroundPlayerManager = new BackgroundPlayerManager(this);
        }

        // Configure MUX player analytics SDK
        Bundle muxPlayerData = getIntent().getBundleExtra("options").getBundle("muxPlayerData");
        if (muxPlayerData != null) {
            customerPlayerData = new CustomerPlayerData();
            // The bundle's environment_key, user_id and content_id feed the environment key,
            // viewer id and sub-property id.
            customerPlayerData.setEnvironmentKey(muxPlayerData.getString("environment_key"));
            customerPlayerData.setViewerUserId(muxPlayerData.getString("user_id"));
            customerPlayerData.setSubPropertyId(muxPlayerData.getString("content_id"));
        }

        initializePlayerManager(savedInstanceState, trackSelector, backgroundPlayerManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume rather than once in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        Player currentPlayer = playerManager.getCurrentPlayer();
        // With no player yet there is nothing to restart, and startWhenForeground stays as it was.
        if (currentPlayer == null) {
            return;
        }
        if (startWhenForeground) {
            currentPlayer.setPlayWhenReady(true);
            startWhenForeground = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Player currentPlayer = playerManager.getCurrentPlayer();
        if (currentPlayer == null) {
            return;
        }
        // The snapshot is taken for any current player, including a CastPlayer, so
        // onSaveInstanceState has fresh values.
        playWhenReady = currentPlayer.getPlayWhenReady();
        currentWindow = currentPlayer.getCurrentWindowIndex();
        playbackPosition = currentPlayer.getContentPosition();
        // A CastPlayer keeps playing on the remote device, and with background play the local
        // player continues too; only a local player without background play is paused and flagged
        // for restart.
        if (!playInBackground && currentPlayer instanceof SimpleExoPlayer) {
            if (playWhenReady) {
                startWhenForeground = true;
            }
            currentPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroy() {
        if (backgroundPlayerManager != null) {
            backgroundPlayerManager.release();
        }
        if (playerManager != null) {
            playerManager.release();
        }
        // Removes the listener added in initializeCastButton, since the shared CastContext is not
        // tied to this activity.
        mCastContext.removeCastStateListener(castStateListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Position and play state come from the last onPause snapshot, while track parameters are
        // read live from the selector.
        if (playerManager.getCurrentPlayer() != null) {
            bundle.putBoolean("playWhenReady", playWhenReady);
            bundle.putInt("currentWindow", currentWindow);
            bundle.putLong("playbackPosition", playbackPosition);
            bundle.putParcelable("trackSelectorParameters", trackSelector.getParameters());
        }
    }

    /**
     * Runs on every player state change: hides the button, then shows it if any renderer with
     * track groups is a text renderer and tags it with that index; with several, the last wins.
     * Example: video at 0, audio at 1, text at 2 gives tag 2. Before tracks are mapped the info is
     * null and the button stays hidden.
     */
    private void initializeTrackSelector() {
        trackSelectorButton.setVisibility(View.GONE);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                switch (mappedTrackInfo.getRendererType(i)) {
                    case C.TRACK_TYPE_TEXT:
                        trackSelectorButton.setVisibility(View.VISIBLE);
                        trackSelectorButton.setTag(i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            CharSequence title = getString(R.string.exo_track_selection_title_text);
            // Index stored by initializeTrackSelector.
            int rendererIndex = (int) view.getTag();
            int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
            // Adaptive selection is allowed for a video renderer, or for audio only when no video
            // tracks are mapped; for the text renderer this button tags it is false.
            boolean allowAdaptiveSelections =
                    rendererType == C.TRACK_TYPE_VIDEO
                            || (rendererType == C.TRACK_TYPE_AUDIO
                            && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);
            // The dialog omits the option to disable the renderer, so a track is always chosen
            // from the list.
            new TrackSelectionDialogBuilder(this, title, trackSelector, rendererIndex)
                    .setShowDisableOption(false)
                    .setAllowAdaptiveSelections(allowAdaptiveSelections)
                    .build()
                    .show();
        }
    }

    /**
     * Converts the intent's "videoSources" bundles into VideoSource objects in the same order, and
     * that order is what the cast callbacks index into.
     */
    private ArrayList<VideoSource> buildSources() {
        ArrayList<VideoSource> videoSources = new ArrayList<VideoSource>(0);
        ArrayList<Bundle> playlist = getIntent().getParcelableArrayListExtra("videoSources");
        for (Bundle playlistItem: playlist) {
            // Each playlist bundle must carry a "subtitles" list, each entry holding "source" and
            // "locale".
            ArrayList<Bundle> subtitlesBundle = (ArrayList<Bundle>) playlistItem.getSerializable("subtitles");
            ArrayList<Subtitle> subtitles = new ArrayList<Subtitle>(0);
            for (Bundle subtitleBundle: subtitlesBundle) {
                Subtitle subtitle = new Subtitle();
                subtitle.uri = Uri.parse(subtitleBundle.getString("source"));
                subtitle.locale = subtitleBundle.getString("locale");
                subtitles.add(subtitle);
            }
            VideoSource sourceItem = new VideoSource();
            sourceItem.uri = Uri.parse(playlistItem.getString("hls"));
            sourceItem.subtitles = subtitles;
            sourceItem.previewUrl = playlistItem.getString("preview_url");
            sourceItem.title = playlistItem.getString("title");
            // Ids arrive as doubles and are rounded to whole-number strings, e.g. 42.0 becomes
            // Math.round 42L and then "42".
            sourceItem.contentId = String.valueOf(Math.round(playlistItem.getDouble("content_id")));
            sourceItem.id = String.valueOf(Math.round(playlistItem.getDouble("id")));
            videoSources.add(sourceItem);
        }
        return videoSources;
    }

    private void initializeCastButton() {
        // Limits the route picker to routes that support remote playback.
        MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        mMediaRouteButton = findViewById(R.id.media_route_button);
        mMediaRouteButton.setRouteSelector(mediaRouteSelector);

        // Pulls the external-route icon from the MediaRouter theme so it can be tinted white for
        // the dark player.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.Theme_MediaRouter);
        TypedArray styledAttributes = themedContext.obtainStyledAttributes(null,
                android.support.v7.mediarouter.R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = styledAttributes.getDrawable(
                android.support.v7.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The typed array is recycled once the drawable has been read.
        styledAttributes.recycle();
        DrawableCompat.setTint(drawable, Color.WHITE);

        mMediaRouteButton.setRemoteIndicatorDrawable(drawable);
        mCastContext = CastContext.getSharedInstance(this);
        // Assigning the listener inline keeps the reference that onDestroy removes; when no cast
        // devices are available the button is hidden.
        mCastContext.addCastStateListener(castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState == CastState.NO_DEVICES_AVAILABLE) {
                    mMediaRouteButton.setVisibility(View.GONE);
                } else {
                    if (mMediaRouteButton.getVisibility() == View.GONE) {
                        mMediaRouteButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Currently disabled
        mMediaRouteButton.setVisibility(View.GONE);
        // Hands the button to the cast framework so it reflects and opens cast sessions.
        CastButtonFactory.setUpMediaRouteButton(this, mMediaRouteButton);
    }

    /**
     * One listener finishes the activity from either control view, so closing works whether local
     * or cast controls are showing.
     */
    private void initializeCloseButton() {
        View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        playerView.findViewById(R.id.exo_close).setOnClickListener(closeButtonClickListener);
        castControlView.findViewById(R.id.exo_close).setOnClickListener(closeButtonClickListener);
    }

    private void initializePlayerManager(Bundle savedInstanceState,
                                         DefaultTrackSelector trackSelector,
                                         BackgroundPlayerManager backgroundPlayerManager)
    {
        // The listener below captures this list and looks up preview URLs in it by window or cast
        // queue index.
        ArrayList<VideoSource> sources = buildSources();
        playerManager = PlayerManager.createPlayerManager(
                    playerView,
                    castControlView,
                    this,
                    mCastContext,
                    sources,
                    trackSelector,
                    customerPlayerData);
        playerManager.setPlayerStateChangedListener(new PlayerManager.PlayerStateChangedListener() {
            @Override
            public void playerStateChanged(boolean playWhenReady, int playbackState) {
                // Rechecked on every state change because mapped track info can appear only after
                // the player has prepared.
                initializeTrackSelector();
                // The screen stays on only while playback is intended and the player is neither
                // idle nor ended; e.g. STATE_READY with playWhenReady false turns it off.
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady) {
                    playerView.setKeepScreenOn(false);
                } else {
                    playerView.setKeepScreenOn(true);
                }
            }

            @Override
            public void playerChanged(Player player) {
                // Change between ExoPlayer and CastPlayer
                // Show / Hide playback controls
                if (player instanceof CastPlayer) {
                    // If current windows is 0 (single video playback)
                    if (player.getCurrentWindowIndex() == 0) {
                        try {
                            // With an empty source list get(0) throws, so the preview is hidden
                            // and the method returns before making it visible.
                            VideoSource source = sources.get(0);
                            new DownloadImageTask(castPreviewImage).execute(source.previewUrl);
                        }
                        catch (IndexOutOfBoundsException exception) {
                            castPreviewImage.setVisibility(View.GONE);
                            return;
                        }
                    }
                    // Show current windows preview
                    castPreviewImage.setVisibility(View.VISIBLE);
                } else {
                    // A local player shows the video itself, so the cast preview is hidden.
                    castPreviewImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void itemIndexChanged(int currentWindowIndex) {
                // Queue changes only matter for preview images while casting.
                if (!(playerManager.getCurrentPlayer() instanceof CastPlayer)) {
                    return;
                }

                MediaQueue mediaQueue = mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getMediaQueue();
                MediaQueueItem currentItem = mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().getCurrentItem();
                if (mediaQueue == null || currentItem == null) {
                    return;
                }
                // The current item's position in the remote queue serves as the index into
                // sources; -1 means the item is not in the queue.
                int currentIndex = mediaQueue.indexOfItemWithId(currentItem.getItemId());
                Log.d("PlayerActivity", "Index" + currentIndex);
                if (currentIndex == -1) {
                    castPreviewImage.setVisibility(View.GONE);
                    return;
                }
                try {
                    // A queue position beyond the end of sources throws and hides the preview
                    // instead.
                    VideoSource source = sources.get(currentIndex);
                    new DownloadImageTask(castPreviewImage).execute(source.previewUrl);
                }
                catch (IndexOutOfBoundsException exception) {
                    castPreviewImage.setVisibility(View.GONE);
                }
            }
        });
        // Restores the snapshot after the listener is attached: position first, then the
        // play-when-ready flag.
        if (savedInstanceState != null) {
            playWhenReady = savedInstanceState.getBoolean("playWhenReady");
            currentWindow = savedInstanceState.getInt("currentWindow");
            playbackPosition = savedInstanceState.getLong("playbackPosition");
            playerManager.setCurrentPosition(currentWindow, playbackPosition);
            playerManager.setPlayWhenReady(playWhenReady);
        }

        if (backgroundPlayerManager != null) {
            // The background manager gets the player manager and sources only once both exist.
            backgroundPlayerManager.setPlayerManager(playerManager);
            backgroundPlayerManager.setSources(sources);
        }
    }

    /**
     * Fetches the first URL on a background thread, decodes it into a bitmap and sets it on the
     * target view in onPostExecute on the main thread; any failure yields null, which clears the
     * view's image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon = null;
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * One playlist entry as built by buildSources, with fields set directly after construction.
     */
    public class VideoSource {
        public Uri uri;
        public String title;
        public String id;
        public String contentId;
        public ArrayList<Subtitle> subtitles;
        public String previewUrl;
    }

    /**
     * A subtitle URI and its locale string, taken from the "source" and "locale" keys.
     */
    class Subtitle {
        public Uri uri;
        public String locale;
    }
}
