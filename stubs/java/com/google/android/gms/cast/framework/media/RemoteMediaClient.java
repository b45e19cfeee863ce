// Stand-in for Google Cast (a device): what the receiver plays. Loaded items
// get ids 1, 2, ... in queue order.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONObject;

public class RemoteMediaClient {
    private final MediaQueue mediaQueue = new MediaQueue();
    private MediaQueueItem currentItem;
    private boolean playing;
    private long streamPosition;

    /**
     * Applies the load at once and returns nothing, while the Cast client sends it to the receiver
     * and returns a PendingResult.
     */
    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition, JSONObject customData) {
        mediaQueue.items.clear();
        for (MediaQueueItem item : items) {
            mediaQueue.items.add(new MediaQueueItem(item.getMedia(), mediaQueue.items.size() + 1));
        }
        queueJumpToItem(mediaQueue.itemIdAtIndex(startIndex), playPosition, customData);
        playing = true;
    }

    public void queueJumpToItem(int itemId, long playPosition, JSONObject customData) {
        currentItem = mediaQueue.items.get(mediaQueue.indexOfItemWithId(itemId));
        streamPosition = playPosition;
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getApproximateStreamPosition() {
        return streamPosition;
    }

    public MediaQueueItem getCurrentItem() {
        return currentItem;
    }

    public MediaQueue getMediaQueue() {
        return mediaQueue;
    }
}
