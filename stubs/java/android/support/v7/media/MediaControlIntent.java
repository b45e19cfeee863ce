// Stand-in for Android's mediarouter-v7 (not served).
package android.support.v7.media;

public final class MediaControlIntent {
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
}
