// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import org.json.JSONObject;

/** An image ad of an underwriting; style is "Banner", "RSSThumbnail" or "FullScreen". */
public class VisualAd {

    private final JSONObject json;

    VisualAd(JSONObject json) {
        this.json = json;
    }

    public String getStyle() { return Json.str(json, "style"); }
    public int getWidth() { return json.optInt("width"); }
    public int getHeight() { return json.optInt("height"); }
    public String getImageUrl() { return Json.str(json, "image_url"); }
    public String getClickUrl() { return Json.str(json, "click_url"); }

    /** A never-cached list item: the image as thumbnail, the click URL as summary. */
    public Segment.ShortInfo toSegmentShortInfo() {
        return new Segment.ShortInfo(0, "", getImageUrl(), false, false, null, false, getClickUrl(), null, null);
    }
}
