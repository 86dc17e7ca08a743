// Stand-in for the maker's utility library.
package com.calravel.commons.connection.http;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class Httpx {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static Request request(String url) {
        return new Request(url);
    }

    public static final class Config {

        public static final Config GLOBAL = new Config();

        public String userAgent;
        public long readTimeout = 10_000L;
        /** URL prefix -> replacement prefix; the first prefix a requested URL starts with is replaced. */
        public final Map<String, String> urlPrefixMap = new LinkedHashMap<>();

        String rewrite(String url) {
            for (Map.Entry<String, String> e : urlPrefixMap.entrySet()) {
                if (url.startsWith(e.getKey())) {return e.getValue() + url.substring(e.getKey().length());}
            }
            return url;
        }
    }

    public static final class Request {

        private final okhttp3.Request.Builder builder;

        Request(String url) {
            builder = new okhttp3.Request.Builder().url(Config.GLOBAL.rewrite(url));
            if (Config.GLOBAL.userAgent != null) {builder.header("User-Agent", Config.GLOBAL.userAgent);}
        }

        public Request header(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public Request authBasic(String user, String password) {
            return header("Authorization", Credentials.basic(user, password));
        }

        public Response execute() throws IOException {
            OkHttpClient client = CLIENT.newBuilder().readTimeout(Config.GLOBAL.readTimeout, TimeUnit.MILLISECONDS).build();
            return client.newCall(builder.build()).execute();
        }
    }
}
