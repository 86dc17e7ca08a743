// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import com.calravel.rbm.RbmCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The client's one JSON reader. */
public final class Json {

    public interface Reader<R> {
        R read(JSONObject json) throws JSONException;
    }

    private Json() {
    }

    public static Station station(JSONObject o) throws JSONException {
        return new Station(o);
    }

    public static List<Program> programs(JSONObject o) throws JSONException {
        return list(o, "programs", Program::new);
    }

    public static RegistrationConfig registrationConfig(JSONObject o) {
        return new RegistrationConfig(o.optBoolean("skippable"), o.optBoolean("google_sign_in"));
    }

    public static RbmCredentials credentials(JSONObject o) throws JSONException {
        return new RbmCredentials(o.getString("login"), o.getString("password"));
    }

    /** Null when absent or JSON null. */
    static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    static Integer integer(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optInt(key);
    }

    /** A "yyyy-MM-dd" date (UTC), null when absent. */
    static Date date(JSONObject o, String key) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return o.isNull(key) ? null : f.parse(o.optString(key), new ParsePosition(0));
    }

    /** The objects of an array (none when absent), each read by the reader. */
    static <T> List<T> list(JSONObject o, String key, Reader<T> reader) throws JSONException {
        List<T> result = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(reader.read(array.getJSONObject(i)));
        }
        return result;
    }
}
