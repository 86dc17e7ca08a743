// Stand-in for the maker's station API client.
package com.calravel.rbm.data;

/** A display style name, e.g. "med4x3"; see StationLayout.DisplayStyle.parse. */
public class SlDisplayStyle {

    private final String value;

    public SlDisplayStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
