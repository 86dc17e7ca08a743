/*
 * Downloads an RSS feed over HTTP and streams its items to a consumer as Segments, one per item,
 * in document order. fetchNews sends the request and logs failures; parse walks the pull-parser
 * events, opening a Segment at each item start tag and handing it over at the matching end tag;
 * readField fills one field per child element. No list is built, so the consumer gets each item as
 * soon as it is parsed.
 */
package com.calravel.model;

import android.util.Xml;

import com.annimon.stream.function.Consumer;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.rbm.data.Segment;
import com.calravel.utils.LogUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Response;

/**
 * Loads an RSS 2.0 feed (with Media RSS thumbnails) and turns its items into Segments.
 */
public final class LiveFeeds {

    private static final String TAG = "LiveFeeds";
    /**
     * Namespace URI of Media RSS; it only matches because parse turns namespace processing on.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    private LiveFeeds() {
    }

    /**
     * Delivers the feed's items in order. Up to {@code count} items whose category equals
     * {@code selection} are marked selected. Network and parse failures are logged; the items
     * parsed before the failure have been delivered.
     *
     * @param unused           not used (callers pass null)
     * @param basicCredentials an Authorization header value, or null
     */
    public static void fetchNews(URL url, String selection, int count, Object unused,
                                 String basicCredentials, Consumer<Segment> consumer) {
        Httpx.Request request = Httpx.request(url.toString());
        if (basicCredentials != null) {
            request.header("Authorization", basicCredentials);
        }
        // try-with-resources closes the response, and with it the body stream, on every exit,
        // including the early return for a non-2xx status.
        try (Response response = request.execute()) {
            if (!response.isSuccessful()) {
                LogUtils.w(TAG, "Feed " + url + " answered " + response.code());
                return;
            }
            parse(response.body().byteStream(), selection, count, consumer);
        } catch (IOException | XmlPullParserException e) {
            LogUtils.w(TAG, e);
        }
    }

    private static void parse(InputStream in, String selection, int count, Consumer<Segment> consumer)
            throws IOException, XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        // Without namespace processing media:thumbnail would arrive with its prefix in the name
        // and no namespace, and readField would not recognize it.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        Segment segment = null;
        int selected = 0;
        for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Elements outside an item, such as the channel's own title and link, are skipped
                // until an item opens.
                if (segment == null) {
                    if ("item".equals(p.getName())) {
                        segment = new Segment();
                    }
                } else {
                    // Every start tag inside an item goes to readField, nested ones included; text
                    // fields are consumed there with nextText, which leaves the parser on the
                    // closing tag.
                    readField(p, segment);
                }
            } else if (event == XmlPullParser.END_TAG && segment != null && "item".equals(p.getName())) {
                // Example: count 2 and selection "Sports" with four Sports items marks the first
                // two; a null selection marks none. The check runs at the end tag, after the
                // category has been read.
                if (selected < count && selection != null && selection.equals(segment.getCategory())) {
                    segment.setSelected(true);
                    selected++;
                }
                consumer.accept(segment);
                segment = null;
            }
        }
    }

    private static void readField(XmlPullParser p, Segment s) throws IOException, XmlPullParserException {
        String name = p.getName();
        // Media elements other than thumbnail are dropped here, so a media:title cannot overwrite
        // the RSS title.
        if (MEDIA_NS.equals(p.getNamespace())) {
            if ("thumbnail".equals(name)) {
                s.setImageUrl(p.getAttributeValue(null, "url"));
            }
            return;
        }
        switch (name) {
            case "guid":
                String guid = p.nextText().trim();
                // A numeric guid becomes the id; a non-numeric one, such as a URL, leaves the id
                // unset.
                try {
                    s.setId(Integer.parseInt(guid));
                } catch (NumberFormatException e) {
                    LogUtils.d(TAG, "Non-numeric guid " + guid);
                }
                break;
            case "title":
                s.setTitle(p.nextText().trim());
                break;
            case "link":
                s.setUrl(p.nextText().trim());
                break;
            case "description":
                s.setShortDescription(p.nextText().trim());
                break;
            case "category":
                s.setCategory(p.nextText().trim());
                break;
            case "pubDate":
                String date = p.nextText().trim();
                try {
                    // Parses the RFC 822 form RSS uses, with English day and month names fixed by
                    // Locale.US; an unparseable value leaves the air date unset.
                    s.setAirDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date));
                } catch (ParseException e) {
                    LogUtils.d(TAG, "Bad pubDate " + date);
                }
                break;
            case "enclosure":
                String url = p.getAttributeValue(null, "url");
                // String.valueOf turns a missing type attribute into the text "null", so the
                // prefix checks never throw and such an enclosure sets no URL.
                String type = String.valueOf(p.getAttributeValue(null, "type"));
                if (type.startsWith("audio/")) {
                    s.setAudioUrl(url);
                } else if (type.startsWith("video/")) {
                    s.setVideoUrl(url);
                }
                break;
            default:
                break;
        }
    }
}
