// Stand-in for the maker's player library (com.calravel.player): ICY metadata types (never fed here).
package com.calravel.player.stream.icy;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IcyReader {

    private IcyReader() {
    }

    public interface OnMetadataListener {
        void onMetadata(Map<String, String> metadata);

        class Composite implements OnMetadataListener {
            private final CopyOnWriteArrayList<OnMetadataListener> listeners = new CopyOnWriteArrayList<>();

            public void add(OnMetadataListener listener) {
                listeners.addIfAbsent(listener);
            }

            public void remove(OnMetadataListener listener) {
                listeners.remove(listener);
            }

            @Override
            public void onMetadata(Map<String, String> metadata) {
                for (OnMetadataListener l : listeners) {
                    l.onMetadata(metadata);
                }
            }
        }
    }
}
