/*
 * Decides from a display name whether a document is audio that the player and the converters
 * handle. The picker always reports "audio/*", so the name's extension decides.
 */
package vip.thatiam.rfs;

import java.util.Locale;
import java.util.Set;

/** Classifies media documents by name. */
final class MediaFormatPolicy {
    enum Kind { AUDIO, OTHER }

    private static final Set<String> AUDIO_EXTENSIONS = Set.of(
            "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac");

    private MediaFormatPolicy() {
    }

    /** The MIME type is only the picker's filter and is not trusted on its own. */
    static Kind classify(String name, String mimeType) {
        if (name == null) return Kind.OTHER;
        int dot = name.lastIndexOf('.');
        if (dot < 0) return Kind.OTHER;
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return AUDIO_EXTENSIONS.contains(extension) ? Kind.AUDIO : Kind.OTHER;
    }
}
