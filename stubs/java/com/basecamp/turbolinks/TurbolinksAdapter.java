// Stand-in for Turbolinks for Android (not served): what a session tells its adapter.
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
