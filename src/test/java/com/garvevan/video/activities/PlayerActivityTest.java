/*
 * Runs PlayerActivity under Robolectric against real media served from a local HTTP server. intent
 * builds the two-item request a caller would send, and startPlaying waits until the local player
 * is ready and playing. Each test then checks one behaviour: playback order and the screen staying
 * on, the subtitle dialog, pausing with the activity and Mux logging, state surviving recreation,
 * hand-off to and from a cast session, and the background notification service. waitFor advances
 * the main looper while background threads load media, so asynchronous results can be asserted.
 */
package com.garvevan.video.activities;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.garvevan.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static String base;

    /** Serves src/test/media (an HLS item of ADTS audio, a WebVTT subtitle, previews) from 127.0.0.1. */
    static synchronized String serve() throws IOException {
        // Started once per test JVM and shared. Port 0 lets the OS pick a free port, which then
        // goes into the base URL.
        if (base == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Only the path is mapped to a file, so the query in item.m3u8?n=0 and ?n=1 is
                // ignored: both items play the same file under distinct URIs.
                byte[] body = Files.readAllBytes(Paths.get("src/test/media" + exchange.getRequestURI().getPath()));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return base;
    }

    /** The intent a caller sends: two items, the first with a subtitle when asked. */
    static Intent intent(boolean subtitle, Bundle options) throws IOException {
        ArrayList<Bundle> items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Bundle item = new Bundle();
            item.putString("hls", serve() + "item.m3u8?n=" + i);
            item.putString("title", "Item " + i);
            item.putString("preview_url", serve() + "preview" + (i + 1) + ".png");
            // Ids go in as doubles, the form numbers take in bundles sent from JavaScript.
            item.putDouble("content_id", 10 + i);
            item.putDouble("id", i);
            ArrayList<Bundle> subtitles = new ArrayList<>();
            if (subtitle && i == 0) {
                Bundle vtt = new Bundle();
                vtt.putString("source", serve() + "en.vtt");
                vtt.putString("locale", "en");
                subtitles.add(vtt);
            }
            // Always present, empty when no subtitle was asked for.
            item.putSerializable("subtitles", subtitles);
            items.add(item);
        }
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putParcelableArrayListExtra("videoSources", items).putExtra("options", options);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each advancing the main looper by 50 ms and sleeping 10 ms of real
        // time for loader threads. That is up to 20 s of looper time and about 4 s of wall time
        // before the final assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static SimpleExoPlayer localPlayer(PlayerActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
    }

    private static ActivityController<PlayerActivity> startPlaying(Bundle options) throws Exception {
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent(false, options)).setup();
        SimpleExoPlayer player = localPlayer(controller.get());
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
        return controller;
    }

    @Test
    public void playsTheItemsInOrderKeepsTheScreenOnWhilePlayingAndCloses() throws Exception {
        PlayerActivity activity = startPlaying(new Bundle()).get();
        SimpleExoPlayer player = localPlayer(activity);
        assertEquals(2, player.getCurrentTimeline().getWindowCount());
        assertEquals(serve() + "item.m3u8?n=1", player.getMediaItemAt(1).playbackProperties.uri.toString());
        assertEquals("Item 0", player.getMediaItemAt(0).mediaMetadata.title);
        View playerView = activity.findViewById(R.id.video_view);
        assertTrue(playerView.getKeepScreenOn());
        // Without any subtitle the track-selection button stays hidden, and without Mux options
        // nothing is logged under MuxStats.
        assertEquals(View.GONE, activity.findViewById(R.id.exo_track_select).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("MuxStats").isEmpty());
        player.setPlayWhenReady(false);
        // Pausing the player should clear keep-screen-on, which waitFor polls for.
        waitFor(() -> !playerView.getKeepScreenOn());
        playerView.findViewById(R.id.exo_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subtitleButtonShowsAndOpensTheTrackDialog() throws Exception {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent(true, new Bundle())).setup().get();
        View button = activity.findViewById(R.id.exo_track_select);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pausesWithTheActivityAndResumesOnceWhileMuxRecords() throws Exception {
        Bundle mux = new Bundle();
        mux.putString("environment_key", "env-key");
        mux.putString("user_id", "viewer-1");
        mux.putString("content_id", "42");
        Bundle options = new Bundle();
        options.putBundle("muxPlayerData", mux);
        ActivityController<PlayerActivity> controller = startPlaying(options);
        SimpleExoPlayer player = localPlayer(controller.get());
        controller.pause();
        // The activity pause clears playWhenReady, and the resume restores it.
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
        // A user pause before the activity pauses must stick: the next resume leaves playback
        // paused.
        player.setPlayWhenReady(false);
        controller.pause().resume();
        assertFalse(player.getPlayWhenReady());
        // The Mux options should show up in the logged pause event: environment key, viewer id,
        // and content_id as sub_property.
        assertTrue(ShadowLog.getLogsForTag("MuxStats").stream()
                .anyMatch(log -> log.msg.equals("env-key viewer=viewer-1 sub_property=42: pause")));
    }

    @Test
    public void recreationRestoresPositionAndTrackParameters() throws Exception {
        ActivityController<PlayerActivity> controller = startPlaying(new Bundle());
        SimpleExoPlayer player = localPlayer(controller.get());
        player.seekTo(1, 3000);
        DefaultTrackSelector selector = (DefaultTrackSelector) player.getTrackSelector();
        // A preferred text language is set so the test can check that track-selector parameters
        // survive recreation.
        selector.setParameters(selector.buildUponParameters().setPreferredTextLanguage("fr"));
        // The shared CastContext's listener list is read before recreating; an equal count
        // afterwards shows the old activity removed the listener it had added.
        List<?> castStateListeners = ReflectionHelpers.getField(CastContext.getSharedInstance(null), "castStateListeners");
        int listenerCount = castStateListeners.size();
        SimpleExoPlayer restored = localPlayer(controller.recreate().get());
        assertEquals(1, restored.getCurrentWindowIndex());
        // Position is checked with >= because playback keeps running after the restore.
        assertTrue(restored.getCurrentPosition() >= 3000 && restored.getPlayWhenReady());
        assertEquals("fr", ((DefaultTrackSelector) restored.getTrackSelector()).getParameters().preferredTextLanguages.get(0));
        assertEquals(listenerCount, castStateListeners.size());
    }

    @Test
    public void castSessionMovesPlaybackToTheCastPlayerAndBackAndCloses() throws Exception {
        PlayerActivity activity = startPlaying(new Bundle()).get();
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
        // Starting a session should switch to the cast player: local view hidden, cast controls
        // shown, and a remote queue holding both items.
        sessions.startSession();
        assertEquals(View.GONE, activity.findViewById(R.id.video_view).getVisibility());
        PlayerControlView castControls = activity.findViewById(R.id.cast_control_view);
        assertEquals(View.VISIBLE, castControls.getVisibility());
        assertEquals(2, sessions.getCurrentCastSession().getRemoteMediaClient().getMediaQueue().getItemCount());
        ImageView preview = activity.findViewById(R.id.cast_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The previews are told apart by bitmap width: 1 for the first item, and 2 once the cast
        // player seeks to the second.
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 1);

        assertTrue(castControls.getPlayer().getPlayWhenReady());
        castControls.getPlayer().seekTo(1, 4000);
        waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 2);

        // Ending the session should bring the local player back at the cast player's item and
        // position, still playing.
        sessions.endCurrentSession(true);
        SimpleExoPlayer player = localPlayer(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_view).getVisibility());
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(1, player.getCurrentWindowIndex());
        assertTrue(player.getCurrentPosition() >= 4000 && player.getPlayWhenReady());
        // The cast controls carry their own close button, which also finishes the activity.
        castControls.findViewById(R.id.exo_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundPlaybackBindsThePlayerService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
        PlayerService service = Robolectric.setupService(PlayerService.class);
        // Any bindService call for PlayerService connects to this service instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        // Without playInBackground, leaving the foreground must bind nothing. The extra second of
        // looper time gives any delayed bind a chance to happen before the check.
        startPlaying(new Bundle()).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        Bundle options = new Bundle();
        options.putBoolean("playInBackground", true);
        ActivityController<PlayerActivity> controller = startPlaying(options);
        SimpleExoPlayer player = localPlayer(controller.get());
        controller.pause().stop();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // With playInBackground, going to the background should bind the service, post a single
        // notification titled with the current item, and keep playback running.
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Item 0", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY);

        // Returning to the foreground should unbind the service.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
