/*
 * Sends process lifecycle events to BackgroundPlayerManager: ON_START calls onMoveToForeground and
 * ON_STOP calls onMoveToBackground, and other events do nothing.
 */
package com.garvevan.video.activities;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class BackgroundPlayerManager_LifecycleAdapter implements GeneratedAdapter {
  final BackgroundPlayerManager receiver;

  BackgroundPlayerManager_LifecycleAdapter(BackgroundPlayerManager receiver) {
    this.receiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
    MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // The receiver has no handler for ON_ANY, so that pass returns at once.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      // With a logger, the method runs only if approveCall allows it; without a logger, it always
      // runs.
      if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
        receiver.onMoveToForeground();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
        receiver.onMoveToBackground();
      }
      return;
    }
  }
}
