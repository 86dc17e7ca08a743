// Stand-in for the maker's player library (com.calravel.player): a media source.
package com.calravel.player;

import android.net.Uri;

public class SbtMediaSource {

    public static final SbtMediaSource EMPTY = new SbtMediaSource(Uri.EMPTY, ContentType.ON_DEMAND, new SbtMediaInfo());

    private final Uri uri;
    private final ContentType type;
    private final SbtMediaInfo info;

    public SbtMediaSource(Uri uri, ContentType type, SbtMediaInfo info) {
        this.uri = uri;
        this.type = type;
        this.info = info == null ? new SbtMediaInfo() : info;
    }

    public Uri getOriginalUri() {
        return uri;
    }

    public ContentType getContentType() {
        return type;
    }

    public SbtMediaInfo getSbtMediaInfo() {
        return info;
    }

    public enum ContentType {
        LIVE,
        ON_DEMAND,
        VIDEO
    }
}
