// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

import com.google.common.base.Enums;
import com.google.common.base.Function;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** One block of a station's screen (a feed, an ad, favorites...); sorted by its display order. */
public class StationLayout implements Comparable<StationLayout> {

    private static final List<String> VALID_TYPES =
            Arrays.asList("News", "Carousel", "Underwriting", "Favorite", "Video");

    public enum AuthenticateMode {
        displayAlways, displayAuthenticated, displayUnAuthenticated
    }

    private final JSONObject json;
    private String layoutType;
    private SlDisplayStyle displayStyle;
    private String headerTitle;

    public StationLayout() {
        this(new JSONObject());
    }

    StationLayout(JSONObject json) {
        this.json = json;
        layoutType = Json.str(json, "layout_type");
        displayStyle = new SlDisplayStyle(json.optString("display_style"));
        headerTitle = Json.str(json, "header_title");
    }

    public static boolean isValidLayoutType(String type) {
        return VALID_TYPES.contains(type);
    }

    @Override
    public int compareTo(StationLayout o) {
        return Integer.compare(json.optInt("display_order"), o.json.optInt("display_order"));
    }

    public String getLayoutType() { return layoutType; }
    public void setLayoutType(String layoutType) { this.layoutType = layoutType; }
    public SlDisplayStyle getDisplayStyle() { return displayStyle; }
    public void setDisplayStyle(SlDisplayStyle displayStyle) { this.displayStyle = displayStyle; }
    public void setHeaderTitle(String headerTitle) { this.headerTitle = headerTitle; }
    public String getFeedUrl() { return Json.str(json, "feed_url"); }
    /** Whether list items show their short description. */
    public boolean isNewsRivers() { return json.optBoolean("news_rivers"); }
    /** The feed category whose items are marked selected (up to getSelectionQuantity()). */
    public String getSelection() { return Json.str(json, "selection"); }
    public int getSelectionQuantity() { return json.optInt("selection_quantity"); }
    /** Null or 0 = any of the station's underwritings. */
    public Integer getUnderwritingId() { return Json.integer(json, "underwriting_id"); }
    public Integer getUnderwritingAdFrequency() { return Json.integer(json, "underwriting_ad_frequency"); }
    /** Position of the first ad mixed into the list; null or 0 = no ads. */
    public Integer getUnderwritingAdInitial() { return Json.integer(json, "underwriting_ad_initial"); }
    public AuthenticateMode getAuthenticateMode() {
        return Enums.getIfPresent(AuthenticateMode.class, json.optString("authenticate_mode"))
                .or(AuthenticateMode.displayAlways);
    }

    /** A display style name parsed into its aspect ratio, e.g. "med4x3" -> RATIO_4x3. */
    public static final class DisplayStyle {

        public final AspectRatio aspectRatio;

        private DisplayStyle(AspectRatio aspectRatio) {
            this.aspectRatio = aspectRatio;
        }

        public static DisplayStyle parse(String style) {
            String s = String.valueOf(style).toLowerCase(Locale.US);
            return new DisplayStyle(s.contains("4x3") ? AspectRatio.RATIO_4x3
                    : s.contains("16x9") ? AspectRatio.RATIO_16x9
                    : s.contains("rect") || s.contains("sq") ? AspectRatio.RECT
                    : AspectRatio.DEFAULT);
        }

        public enum AspectRatio {
            RATIO_4x3(4f / 3f), RATIO_16x9(16f / 9f), RECT(1f), DEFAULT(4f / 3f);

            public final float value;

            AspectRatio(float value) {
                this.value = value;
            }

            /** Width / height, 0 when the height is 0. */
            public static float ratio(int width, int height) {
                return height == 0 ? 0f : (float) width / height;
            }

            /** The items whose ratio is nearest to this one (all of them on a tie). */
            public <T> List<T> closestTo(Collection<T> items, Function<T, Float> ratioOf) {
                List<T> result = new ArrayList<>();
                float best = Float.MAX_VALUE;
                for (T item : items) {
                    Float r = ratioOf.apply(item);
                    float diff = r == null ? Float.MAX_VALUE : Math.abs(r - value);
                    if (diff < best - 1e-4f) {
                        best = diff;
                        result.clear();
                    }
                    if (r != null && diff <= best + 1e-4f) {
                        result.add(item);
                    }
                }
                return result;
            }
        }
    }
}
