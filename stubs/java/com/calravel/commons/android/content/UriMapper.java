// Stand-in for the maker's utility library.
package com.calravel.commons.android.content;

import android.content.UriMatcher;
import android.net.Uri;

import com.annimon.stream.Optional;

import java.util.ArrayList;
import java.util.List;

/** Maps Uris to values by path templates ({@code #} a number segment, {@code *} a text segment) with UriMatcher. */
public class UriMapper<T> {

    private final UriMatcher matcher;
    private final List<T> values;

    private UriMapper(UriMatcher matcher, List<T> values) {
        this.matcher = matcher;
        this.values = values;
    }

    public Optional<T> match(Uri uri) {
        int code = matcher.match(uri);
        return code == UriMatcher.NO_MATCH ? Optional.empty() : Optional.ofNullable(values.get(code));
    }

    public static class Builder<T> {

        private final List<String> templates = new ArrayList<>();
        private final List<T> values = new ArrayList<>();
        private Uri baseUri = Uri.EMPTY;

        public Builder<T> addPath(String template, T value) {
            templates.add(template);
            values.add(value);
            return this;
        }

        /** Templates are matched under this Uri's authority and path. */
        public Builder<T> baseUri(Uri uri) {
            baseUri = uri;
            return this;
        }

        public UriMapper<T> build() {
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            String base = trim(baseUri.getPath());
            for (int i = 0; i < templates.size(); i++) {
                String tpl = trim(templates.get(i));
                String path = base.isEmpty() ? tpl : tpl.isEmpty() ? base : base + "/" + tpl;
                matcher.addURI(baseUri.getAuthority(), path.isEmpty() ? null : path, i);
            }
            return new UriMapper<>(matcher, new ArrayList<>(values));
        }

        private static String trim(String path) {
            return path == null ? "" : path.replaceAll("^/+|/+$", "");
        }
    }
}
