// Stand-in for Google Cast (a device): the host connects the receiver with
// startSession and disconnects it with endCurrentSession.
package com.google.android.gms.cast.framework;

public class SessionManager {
    private final CastContext castContext;
    private CastSession currentCastSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    public void startSession() {
        currentCastSession = new CastSession();
        castContext.setCastState(CastState.CONNECTED);
    }

    public void endCurrentSession(boolean stopCasting) {
        currentCastSession = null;
        castContext.setCastState(CastState.NOT_CONNECTED);
    }
}
