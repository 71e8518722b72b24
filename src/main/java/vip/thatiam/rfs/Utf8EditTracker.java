/*
 * Keeps a running UTF-8 byte count for one editable text instance so that a byte limit can be
 * enforced without recounting the whole text on every edit. The cache is keyed on object identity
 * plus length. beforeTextChanged stores the bytes outside a small window around the edit.
 * onTextChanged then recounts only that window in the new text, and any mismatch falls back to a
 * full recount through reset. fitReplacement uses the cache only while no edit is pending.
 */
package vip.thatiam.rfs;

import androidx.annotation.NonNull;

import java.util.Objects;

/** Caches a UTF-8 byte count across editor edits. */
public final class Utf8EditTracker {
    /**
     * The cached count is used only while this is the same instance, compared by identity, and
     * committedLength still equals its length.
     */
    private CharSequence committedText;
    private int committedLength;
    private long committedBytes;
    /**
     * Non-null only between beforeTextChanged and the matching onTextChanged. While it is set,
     * hasCommittedCount is false, so no count is reused mid-edit.
     */
    private Change pendingChange;

    /** Fits a replacement, reusing the cached byte count when it is still valid. */
    public Utf8TextBounds.ReplacementFit fitReplacement(
        @NonNull CharSequence destination,
        int destinationStart,
        int destinationEnd,
        @NonNull CharSequence source,
        int sourceStart,
        int sourceEnd,
        long maximumBytes) {
        Objects.requireNonNull(destination, "destination");
        // On a cache miss the whole destination is counted here, but the result is not stored.
        long destinationBytes = hasCommittedCount(destination)
            ? committedBytes
            : Utf8TextBounds.encodedLength(destination);
        return Utf8TextBounds.fitReplacement(
            destinationBytes,
            destination,
            destinationStart,
            destinationEnd,
            source,
            sourceStart,
            sourceEnd,
            maximumBytes);
    }

    /** Records the pending edit and the byte count outside its boundary window. */
    public void beforeTextChanged(
        @NonNull CharSequence text,
        int start,
        int removedLength,
        int insertedLength) {
        Objects.requireNonNull(text, "text");
        // Read before pendingChange is cleared, so a leftover unfinished change makes the old
        // total come from a full recount.
        boolean commitTrustedCounts = hasCommittedCount(text);
        pendingChange = null;
        int length = text.length();
        boolean validRanges = validRange(length, start, removedLength)
            && insertedLength >= 0
            && (long) length - removedLength + insertedLength
            <= Integer.MAX_VALUE;
        // Bad ranges drop the cache and leave no pending change, so the next onTextChanged
        // recounts everything through reset.
        if (!validRanges) {
            committedText = null;
            return;
        }

        long oldTotal = commitTrustedCounts
            ? committedBytes
            : Utf8TextBounds.encodedLength(text);
        // The window reaches one code unit past each edge so that surrogate pairs formed or broken
        // at the edges are recounted. For example, length 10, start 4 and removed 2 give window
        // [3, 7).
        int windowStart = start == 0 ? start : start - 1;
        int oldEnd = start + removedLength;
        int oldWindowEnd = oldEnd < length ? oldEnd + 1 : oldEnd;
        long windowBytes = Utf8TextBounds.encodedLength(text, windowStart, oldWindowEnd);
        pendingChange = new Change(
            text,
            length,
            start,
            removedLength,
            insertedLength,
            windowStart,
            oldWindowEnd,
            oldTotal - windowBytes);
    }

    /** Finalizes the pending edit against the current text instance. */
    public long onTextChanged(
        @NonNull CharSequence text,
        int start,
        int removedLength,
        int insertedLength) {
        Objects.requireNonNull(text, "text");
        Change change = pendingChange;
        pendingChange = null;
        // Any difference from the recorded edit means the stored outside count cannot be combined
        // with this text. That covers another instance, other arguments, or a length other than
        // old minus removed plus inserted.
        if (change == null
            || change.text() != text
            || change.start() != start
            || change.removed() != removedLength
            || change.added() != insertedLength
            || (long) change.oldLength() - removedLength + insertedLength
            != text.length()
            || !validRange(text.length(), start, insertedLength)) {
            return reset(text);
        }

        // Text after the edit shifts by inserted minus removed. With the example above and 3
        // inserted, 7 - 2 + 3 = 8, so the new window is [3, 8).
        int changedIncludingAdjacentBoundaries = change.oldWindowEnd()
            - removedLength
            + insertedLength;
        long bytes = change.outsideWindowBytes()
            + Utf8TextBounds.encodedLength(
                text,
                change.windowStart(),
                changedIncludingAdjacentBoundaries);
        remember(text, bytes);
        return bytes;
    }

    /** Returns a valid cached count, or rebuilds it if the text changed externally. */
    public long byteCount(@NonNull CharSequence text) {
        Objects.requireNonNull(text, "text");
        if (hasCommittedCount(text)) {
            return committedBytes;
        }
        return reset(text);
    }

    /** Rebuilds the cache for {@code text}. */
    public long reset(@NonNull CharSequence text) {
        Objects.requireNonNull(text, "text");
        long bytes = Utf8TextBounds.encodedLength(text);
        pendingChange = null;
        remember(text, bytes);
        return bytes;
    }

    private boolean hasCommittedCount(@NonNull CharSequence text) {
        return pendingChange == null
            && committedText == text
            && committedLength == text.length();
    }

    private void remember(@NonNull CharSequence text, long bytes) {
        committedText = text;
        committedLength = text.length();
        committedBytes = bytes;
    }

    /**
     * Written as width <= length - start so that start + width is never computed and cannot
     * overflow.
     */
    private static boolean validRange(int length, int start, int width) {
        return start >= 0
            && start <= length
            && width >= 0
            && width <= length - start;
    }

    private record Change(
        CharSequence text,
        int oldLength,
        int start,
        int removed,
        int added,
        int windowStart,
        int oldWindowEnd,
        long outsideWindowBytes) {
    }
}
