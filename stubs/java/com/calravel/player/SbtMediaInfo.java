// Stand-in for the maker's player library (com.calravel.player): a source's display metadata.
package com.calravel.player;

import android.net.Uri;

public class SbtMediaInfo {

    private String title;
    private String subtitle;
    private String imageUrl;
    private Long duration;

    public SbtMediaInfo title(String title) {
        this.title = title;
        return this;
    }

    public SbtMediaInfo subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public SbtMediaInfo imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public SbtMediaInfo duration(Long durationMs) {
        this.duration = durationMs;
        return this;
    }

    public String title() {
        return title;
    }

    public String subtitle() {
        return subtitle;
    }

    public Long duration() {
        return duration;
    }

    public Uri imageUri() {
        return imageUrl == null || imageUrl.isEmpty() ? null : Uri.parse(imageUrl);
    }
}
