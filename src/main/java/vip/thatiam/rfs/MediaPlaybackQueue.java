/*
 * Queue entries and the bounds a queue must respect: at most MAX_QUEUE_ITEMS entries and
 * MAX_QUEUE_PAYLOAD_CHARACTERS characters of URI plus name, since a whole queue travels in one
 * Intent. preserveOrder keeps the longest prefix inside both bounds and counts the rest.
 */
package vip.thatiam.rfs;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Playback queue items and their bounding. */
final class MediaPlaybackQueue {
    private MediaPlaybackQueue() {
    }

    /** A queued document. A missing name falls back to the URI's last path segment. */
    record Item(String uri, String name) {
        Item {
            if (name == null || name.isBlank()) name = fallbackName(uri);
        }

        private static String fallbackName(String uri) {
            if (uri == null || uri.isBlank()) return "Audio";
            String segment = Uri.parse(uri).getLastPathSegment();
            if (segment == null || segment.isBlank()) return uri;
            // Document ids such as "primary:Music/a.mp3" keep only the file name.
            return segment.substring(segment.lastIndexOf('/') + 1);
        }

        int payloadCharacters() {
            return (uri == null ? 0 : uri.length()) + name.length();
        }
    }

    /** The accepted prefix, how many items were dropped and the prefix's payload size. */
    record Bounded(List<Item> items, int omitted, int payloadCharacters) {
        Bounded {
            items = List.copyOf(items);
        }
    }

    static Bounded preserveOrder(List<Item> items) {
        List<Item> kept = new ArrayList<>();
        int characters = 0;
        for (Item item : items) {
            if (kept.size() >= MediaPlaybackService.MAX_QUEUE_ITEMS || item.payloadCharacters()
                    > MediaPlaybackService.MAX_QUEUE_PAYLOAD_CHARACTERS - characters) break;
            kept.add(item);
            characters += item.payloadCharacters();
        }
        return new Bounded(kept, items.size() - kept.size(), characters);
    }
}
