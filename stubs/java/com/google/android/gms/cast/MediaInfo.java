// Stand-in for Google Cast (a device).
package com.google.android.gms.cast;

/**
 * Keeps the content ID and metadata but offers no getContentId or getMetadata, unlike Cast's
 * MediaInfo.
 */
public class MediaInfo {
    private final String contentId;
    private final MediaMetadata metadata;

    private MediaInfo(String contentId, MediaMetadata metadata) {
        this.contentId = contentId;
        this.metadata = metadata;
    }

    public static class Builder {
        private final String contentId;
        private MediaMetadata metadata;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(contentId, metadata);
        }
    }
}
