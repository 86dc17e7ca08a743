/*
 * Holds an image downloader for Universal Image Loader that opens each HTTP connection through the
 * library's base class and then adds the app-wide user agent from the shared HTTP configuration.
 */
package com.calravel.utils;

import android.content.Context;

import com.calravel.commons.connection.http.Httpx;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image loading helpers.
 */
public final class Resizer {

    private Resizer() {
    }

    /**
     * Universal Image Loader downloader that sends the app's user agent.
     */
    public static class CustomImageDownloader extends BaseImageDownloader {

        public CustomImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            // Read on every connection, so a user agent set after the downloader was built still
            // applies.
            String userAgent = Httpx.Config.GLOBAL.userAgent;
            // A null or empty value sets no header, and the connection keeps whatever User-Agent
            // it already had.
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            return connection;
        }
    }
}
