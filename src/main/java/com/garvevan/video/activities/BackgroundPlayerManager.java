/*
 * Keeps ExoPlayer playback running while the app is in the background by binding PlayerService
 * when the process lifecycle stops and unbinding when it starts again. The constructor registers
 * this object as an observer of the process-wide lifecycle. When the service connects, it is
 * handed the current player from PlayerManager. setPlayerManager must therefore be called before
 * the first move to the background. release detaches the observer, unbinds and stops the service.
 */
package com.garvevan.video.activities;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;

public class BackgroundPlayerManager implements LifecycleObserver {
    private Context context;
    private PlayerManager playerManager;

    /**
     * Service taken from the binder; it is null before connection, after a disconnect and after an
     * unbind.
     */
    PlayerService mService;
    /**
     * True only when bindService succeeded; it guards unbindService, which throws for a connection
     * that is not registered.
     */
    private boolean bound;
    ArrayList<PlayerActivity.VideoSource> sources;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mService = binder.getService();

            // The player is read when the service connects, not when binding starts, and only a
            // SimpleExoPlayer is handed over.
            Player player = playerManager.getCurrentPlayer();
            if (player instanceof SimpleExoPlayer) {
                mService.setPlayer((SimpleExoPlayer) player);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    public BackgroundPlayerManager(Context context) {
        this.context = context;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void release() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        // Reuses the foreground handler to unbind, if still bound, before the service is stopped.
        onMoveToForeground();
        Intent intent = new Intent(context, PlayerService.class);
        context.stopService(intent);
    }

    public void setPlayerManager(PlayerManager playerManager){
        this.playerManager = playerManager;
    }

    public void setSources(ArrayList<PlayerActivity.VideoSource> sources) {
        this.sources = sources;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // app moved to foreground
        if (bound) {
            // mService is cleared here because onServiceDisconnected is not called for a
            // deliberate unbind.
            context.unbindService(connection);
            bound = false;
            mService = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // app moved to background
        Player player = playerManager.getCurrentPlayer();

        // With no current player there is nothing to keep playing, so no binding is made.
        if (player == null) {
            return;
        }

        if (player instanceof SimpleExoPlayer) {
            Intent intent = new Intent(context, PlayerService.class);

            // BIND_AUTO_CREATE creates the service if needed. The stored result lets
            // onMoveToForeground unbind only a binding that took.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
