// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** An on-demand segment or a feed item. Equal by id and URLs. */
public class Segment {

    private static final AtomicLong INTERNAL_IDS = new AtomicLong();

    public enum DisplayMethod {
        IN_APP, IN_BROWSER_LINK
    }

    private final long internalId = INTERNAL_IDS.incrementAndGet();
    private int id;
    private String title;
    private String url;
    private String audioUrl;
    private String videoUrl;
    private String imageUrl;
    private String shortDescription;
    private String category;
    private boolean selected;
    private Date airDate;
    private Integer originalLength;
    private final List<String> authors = new ArrayList<>();
    private DisplayMethod displayMethod = DisplayMethod.IN_APP;
    private Station parentStation;

    public Segment() {
    }

    Segment(JSONObject o) {
        id = o.optInt("id");
        title = Json.str(o, "title");
        audioUrl = Json.str(o, "audio_url");
        videoUrl = Json.str(o, "video_url");
        imageUrl = Json.str(o, "image_url");
        shortDescription = Json.str(o, "short_description");
        originalLength = Json.integer(o, "length");
        airDate = Json.date(o, "air_date");
        authors.add(Json.str(o, "author"));
    }

    public long getInternalId() { return internalId; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getAudioUrl() { return audioUrl; }
    public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }
    public boolean hasAudio() { return audioUrl != null && !audioUrl.isEmpty(); }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public boolean hasVideo() { return videoUrl != null && !videoUrl.isEmpty(); }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getShortDescription() { return shortDescription; }
    public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public Date getAirDate() { return airDate; }
    public void setAirDate(Date airDate) { this.airDate = airDate; }
    /** In seconds, may be null. */
    public Integer getOriginalLength() { return originalLength; }
    public void setOriginalLength(int seconds) { originalLength = seconds; }
    /** Start and end of a scheduled event: neither the API nor the feeds give one. */
    public Date getStartDate() { return null; }
    public Date getEndDate() { return null; }
    public void setDisplayMethod(DisplayMethod displayMethod) { this.displayMethod = displayMethod; }
    /** The station the segment was loaded for (see ExtrasService). */
    public void setParentStation(Station station) { parentStation = station; }
    public void addAuthor(String author) { authors.add(author); }

    /** The non-empty authors joined by ", ". */
    public String formatAuthors() {
        return Joiner.on(", ").join(Iterables.filter(authors, a -> !Strings.isNullOrEmpty(a)));
    }

    private List<Object> key() {
        return Arrays.asList(id, url, audioUrl, videoUrl);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Segment && key().equals(((Segment) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    /** What a list shows of a segment; internalId 0 means a segment that was never cached. */
    public static class ShortInfo {

        public final long internalId;
        public final boolean selected;
        private final String thumbnail;
        private final String summary;

        public ShortInfo(long internalId, String title, String thumbnail, boolean hasAudio, boolean hasVideo,
                         String category, boolean selected, String summary, Date startDate, Date endDate) {
            this.internalId = internalId;
            this.selected = selected;
            this.thumbnail = thumbnail;
            this.summary = summary;
        }

        public String getImageUrl() { return thumbnail; }
        public String getSummary() { return summary; }
    }
}
