// Stand-in for Google Cast (a device): the receiver's queue.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.ArrayList;
import java.util.List;

public class MediaQueue {
    final List<MediaQueueItem> items = new ArrayList<>();

    public int getItemCount() {
        return items.size();
    }

    public int itemIdAtIndex(int index) {
        // An index out of range throws here, while Cast returns INVALID_ITEM_ID.
        return items.get(index).getItemId();
    }

    public int indexOfItemWithId(int itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }
}
