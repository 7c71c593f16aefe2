/*
 * Checks a host name against a fixed, unmodifiable list, accepting an exact match or any subdomain
 * of a listed entry.
 */
package app.emoji;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class EmojiHostWhitelist {
    public static final List<String> allowedHosts = Collections.unmodifiableList(Arrays.asList(
        "http://stickers-one.example/66DC245A0E1B4D76B79ACB8AAD2E8BF9.png", "pictures-two.example",
        "stickers-one.example",
        "stickers-three.example",
        "pic1.sticker-cdn.example"
    ));

    public static boolean isAllowedHost(String host) {
        // Null or empty hosts are rejected before the list is scanned.
        if (host == null || host.isEmpty()) return false;
        for (String allowed : allowedHosts) {
            // The leading dot is required, so "cdn.stickers-three.example" matches but
            // "xstickers-three.example" does not.
            if (host.equals(allowed) || host.endsWith("." + allowed)) return true;
        }
        return false;
    }
}
