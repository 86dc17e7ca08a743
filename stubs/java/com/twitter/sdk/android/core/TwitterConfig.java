// Stand-in for Twitter's SDK: a plain holder of the sign-in settings.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {

    Context context;
    DefaultLogger logger;
    TwitterAuthConfig authConfig;
    boolean debug;

    public static class Builder {

        private final TwitterConfig config = new TwitterConfig();

        /**
         * Keeps the context unchecked; Twitter Kit rejects null and keeps the application context.
         */
        public Builder(Context context) {
            config.context = context;
        }

        public Builder logger(DefaultLogger logger) {
            config.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            config.authConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return config;
        }
    }
}
