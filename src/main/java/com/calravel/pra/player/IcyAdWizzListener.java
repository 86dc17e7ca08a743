/*
 * Each metadata map whose adw_ad value is "true", in any letter case, yields exactly one callback.
 * Null maps and maps without that marker are dropped.
 */
package com.calravel.pra.player;

import com.calravel.player.stream.icy.IcyReader;

import java.util.Map;

/**
 * Watches a stream's ICY metadata for AdWizz markers ("adw_ad" = "true") and reports each one.
 */
public class IcyAdWizzListener implements IcyReader.OnMetadataListener {

    private final OnAdWizzFoundListener listener;

    public IcyAdWizzListener(OnAdWizzFoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMetadata(Map<String, String> metadata) {
        if (metadata == null || !"true".equalsIgnoreCase(metadata.get("adw_ad"))) {
            return;
        }

        // Stays 0 when adw_type is missing or not an integer; for example, " 7 " parses to 7 after
        // trimming.
        int type = 0;
        String typeValue = metadata.get("adw_type");
        if (typeValue != null) {
            try {
                type = Integer.parseInt(typeValue.trim());
            } catch (NumberFormatException e) {
                // keeps the default type
            }
        }

        // Falls back to the StreamUrl value when adw_iam is absent; if both are missing, the
        // listener receives null.
        String iAm = metadata.get("adw_iam");
        if (iAm == null) {
            iAm = metadata.get("StreamUrl");
        }
        listener.onAdWizzFound(type, iAm);
    }

    public interface OnAdWizzFoundListener {
        void onAdWizzFound(int adWizzType, String iAm);
    }
}
