// Stand-in for the maker's player library (com.calravel.player): ICY metadata types and the reading of a metadata block.
package com.calravel.player.stream.icy;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyReader {

    private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");

    private IcyReader() {
    }

    /** One metadata block (a length byte x16, then that many bytes, NUL-padded) as its key='value'; pairs. */
    public static Map<String, String> readBlock(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        Map<String, String> metadata = new HashMap<>();
        Matcher m = PAIR.matcher(new String(block, StandardCharsets.UTF_8));
        while (m.find()) {
            metadata.put(m.group(1), m.group(2));
        }
        return metadata;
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
