// Stand-in for Twitter's SDK: initialize only keeps the config.
package com.twitter.sdk.android.core;

public final class Twitter {

    static volatile TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
