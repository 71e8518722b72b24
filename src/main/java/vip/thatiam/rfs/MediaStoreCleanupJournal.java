/*
 * Persists up to 32 cleanup tokens, each naming a media content URI of one kind and its insertion
 * time, through a caller-supplied Storage that reads and commits a whole set of strings. remember
 * and forget each read the full set, decode and validate it, change one token and commit the whole
 * set back, while pendingTokens exposes the decoded list. Tokens are stored as version-prefixed,
 * pipe-separated strings; values that fail decoding or validation are ignored. recoveryAction maps
 * the observed state of a recorded row to what happens to its token.
 */
package vip.thatiam.rfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class MediaStoreCleanupJournal {
    public static final int MAX_TOKENS = 32;
    private static final String FORMAT_VERSION = "1";
    private static final int MAX_URI_CHARACTERS = 1024;

    /**
     * read may return null or throw, and commit reports success; a throw from either is treated as
     * failure.
     */
    public interface Storage {
        Set<String> read();
        boolean commit(Set<String> tokens);
    }

    public enum Kind {
        AUDIO("A", "/audio/"),
        VIDEO("V", "/video/"),
        IMAGE("I", "/images/");

        private final String code;
        private final String pathMarker;

        Kind(String code, String pathMarker) {
            this.code = code;
            this.pathMarker = pathMarker;
        }

        /**
         * decode catches the thrown IllegalArgumentException, so an unknown code only skips that
         * value.
         */
        private static Kind fromCode(String value) {
            for (Kind kind : values()) if (kind.code.equals(value)) return kind;
            throw new IllegalArgumentException("Unknown MediaStore cleanup kind.");
        }
    }

    public enum RowState { PENDING, PUBLISHED, ABSENT, UNKNOWN }

    public enum RecoveryAction { DELETE_PENDING, FORGET, RETAIN }

    /**
     * A pending row is deleted, a published or absent row only has its token dropped, and an
     * unknown state keeps the token for a later attempt.
     */
    public static RecoveryAction recoveryAction(RowState state) {
        return switch (Objects.requireNonNull(state, "state")) {
            case PENDING -> RecoveryAction.DELETE_PENDING;
            case PUBLISHED, ABSENT -> RecoveryAction.FORGET;
            case UNKNOWN -> RecoveryAction.RETAIN;
        };
    }

    /** Only a mutation that affected exactly one row counts as exact. */
    public static boolean isExactMutationCount(int candidates) { return candidates == 1; }

    public record Token(Kind kind, long insertedAtMillis, String itemUri) {
        /**
         * Validation runs for caller-built and decoded tokens alike, so an invalid stored string
         * never comes back as a Token.
         */
        public Token {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(itemUri, "itemUri");
            if (insertedAtMillis <= 0 || !isValidItemUri(kind, itemUri))
                throw new IllegalArgumentException("Invalid MediaStore cleanup token.");
        }
    }

    private final Storage storage;

    public MediaStoreCleanupJournal(Storage storage) {
        this.storage = Objects.requireNonNull(storage, "storage");
    }

    /**
     * Returns true without writing when the same encoded token is already stored, and false when
     * storage is unreadable or already holds 32 tokens.
     */
    public synchronized boolean remember(Token token) {
        Objects.requireNonNull(token, "token");
        List<Token> tokens = readTokens();
        if (tokens == null) return false;
        String encoded = encode(token);
        for (Token existing : tokens) if (encode(existing).equals(encoded)) return true;
        if (tokens.size() >= MAX_TOKENS) return false;
        // The set is rebuilt from decoded tokens, so raw values that failed decoding, or that
        // sorted past the first 32, are dropped from storage by this commit.
        var values = encodeAll(tokens);
        values.add(encoded);
        return commitBounded(values);
    }

    /**
     * A token not in storage counts as already forgotten and returns true without committing.
     */
    public synchronized boolean forget(Token token) {
        Objects.requireNonNull(token, "token");
        List<Token> tokens = readTokens();
        if (tokens == null) return false;
        var values = encodeAll(tokens);
        if (!values.remove(encode(token))) return true;
        return commitBounded(values);
    }

    public synchronized List<Token> pendingTokens() {
        List<Token> tokens = readTokens();
        // Here a read failure looks the same as an empty journal, unlike in remember and forget.
        return tokens == null ? List.of() : List.copyOf(tokens);
    }

    private List<Token> readTokens() {
        Set<String> raw;
        try {
            raw = storage.read();
        } catch (RuntimeException readFailure) {
            // null tells callers the storage could not be read, as distinct from an empty journal.
            return null;
        }
        if (raw == null || raw.isEmpty()) return new ArrayList<>();
        // Sorting makes the kept subset and its order the same on every read, whatever order the
        // stored set iterates in.
        List<String> sorted = new ArrayList<>(raw);
        Collections.sort(sorted);
        List<Token> tokens = new ArrayList<>(Math.min(sorted.size(), MAX_TOKENS));
        for (String value : sorted) {
            Token token = decode(value);
            if (token == null) continue;
            tokens.add(token);
            if (tokens.size() == MAX_TOKENS) break;
        }
        return tokens;
    }

    private boolean commitBounded(Set<String> values) {
        if (values.size() > MAX_TOKENS) return false;
        try {
            // Set.copyOf hands storage an unmodifiable copy that later changes to values cannot
            // reach.
            return storage.commit(Set.copyOf(values));
        } catch (RuntimeException commitFailure) {
            return false;
        }
    }

    private static LinkedHashSet<String> encodeAll(List<Token> tokens) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Token token : tokens) values.add(encode(token));
        return values;
    }

    private static String encode(Token token) {
        return FORMAT_VERSION + "|" + token.kind.code + "|" + token.insertedAtMillis + "|"
                + token.itemUri;
    }

    private static Token decode(String value) {
        // Oversized strings are rejected before splitting; the 64 characters leave room for the
        // version, code and timestamp fields with their separators.
        if (value == null || value.length() > 64 + MAX_URI_CHARACTERS) return null;
        String[] parts = value.split("\\|", 4);
        if (parts.length != 4 || !FORMAT_VERSION.equals(parts[0])) return null;
        try {
            // NumberFormatException is an IllegalArgumentException, so bad numbers, unknown codes
            // and invalid tokens all come back as null.
            return new Token(Kind.fromCode(parts[1]), Long.parseLong(parts[2]), parts[3]);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean isValidItemUri(Kind kind, String uri) {
        if (uri.length() < 24 || uri.length() > MAX_URI_CHARACTERS
                || !uri.startsWith("content://media/") || !uri.contains(kind.pathMarker)) return false;
        for (int index = 0; index < uri.length(); index++) {
            char value = uri.charAt(index);
            if (value <= 0x20 || value >= 0x7f || value == '|') return false;
        }
        int separator = uri.lastIndexOf('/');
        if (separator < 0 || separator == uri.length() - 1) return false;
        for (int index = separator + 1; index < uri.length(); index++) {
            char value = uri.charAt(index);
            if (value < '0' || value > '9') return false;
        }
        return true;
    }
}
