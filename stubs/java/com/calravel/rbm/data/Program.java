// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Program {

    private final JSONObject json;
    private final List<Segment> segments;

    Program(JSONObject json) throws JSONException {
        this.json = json;
        segments = Json.list(json, "segments", Segment::new);
    }

    public int getId() { return json.optInt("id"); }
    public String getTitle() { return Json.str(json, "title"); }
    public int getDisplayOrder() { return json.optInt("display_order"); }
    public String getProgramLogo() { return Json.str(json, "logo"); }
    /** Whether the segments play one after another. */
    public boolean isAutoSegue() { return json.optBoolean("auto_segue"); }
    public List<Segment> getSegments() { return segments; }
}
