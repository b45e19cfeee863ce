// Stand-in for Google Cast (a device): one receiver, whose session the host
// starts and ends through the SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static CastContext sharedInstance;
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private final SessionManager sessionManager = new SessionManager(this);
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    /**
     * The context is ignored here, while the Cast library reads its options provider from the
     * manifest and requires the main thread.
     */
    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    public int getCastState() {
        return castState;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    void setCastState(int newState) {
        castState = newState;
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(newState);
        }
    }
}
