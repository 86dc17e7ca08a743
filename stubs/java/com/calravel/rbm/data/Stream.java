// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import com.google.common.base.Enums;

import org.json.JSONObject;

public class Stream {

    private final JSONObject json;

    Stream(JSONObject json) {
        this.json = json;
    }

    public int getId() { return json.optInt("id"); }
    public String getUrl() { return Json.str(json, "url"); }
    /** In kbit/s. */
    public int getBitrate() { return json.optInt("bitrate"); }
    public Codec getCodec() { return Enums.getIfPresent(Codec.class, json.optString("codec")).or(Codec.OTHER); }
    boolean isDefault() { return json.optBoolean("default"); }
}
