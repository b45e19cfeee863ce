// Stand-in for React Native's bridge (the host program).
package com.facebook.react.bridge;

public interface ReadableArray {
    String getString(int index);
}
