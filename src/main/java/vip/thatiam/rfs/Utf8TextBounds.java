/*
 * Measures the UTF-8 size of UTF-16 text or a sub-range of it, and decides how much of an
 * insertion fits under a byte limit. Every walk steps through encodedWidth and utf16Width, which
 * treat a high surrogate followed by a low one inside the range as a single four-byte unit.
 * Because a range end can cut a pair, joinedSurrogateExtra adds back the bytes a pair regains when
 * its halves meet across a cut. fitReplacement combines these to price a deletion plus each
 * inserted prefix from one cached whole-text count.
 */
package vip.thatiam.rfs;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * UTF-8 sizing helpers for editor text.
 *
 * <p>All counts are non-negative byte counts stored in {@code long}. Paired surrogates contribute
 * four bytes; unpaired surrogate code units contribute one byte.
 */
public final class Utf8TextBounds {
    /**
     * A joined pair counts 4 bytes, while its halves counted apart count 1 + 1, so joining across
     * a cut adds 2.
     */
    private static final int JOINED_SURROGATE_EXTRA_BYTES = 2;

    private Utf8TextBounds() {
    }

    /** Computes the full encoded length of the sequence. */
    public static long encodedLength(@NonNull CharSequence text) {
        Objects.requireNonNull(text, "text");
        return encodedLength(text, 0, text.length());
    }

    /** Computes the encoded length for {@code [start, end)}. */
    public static long encodedLength(@NonNull CharSequence text, int start, int end) {
        requireRange(text, start, end, "text");
        long bytes = 0L;
        int index = start;
        // Stepping by utf16Width keeps each pair together, so the sum charges a pair 4 bytes
        // exactly once.
        while (index < end) {
            bytes = checkedAdd(bytes, encodedWidth(text, index, end));
            index += utf16Width(text, index, end);
        }
        return bytes;
    }

    /** Returns whether the entire sequence fits within the byte limit. */
    public static boolean fitsWithin(@NonNull CharSequence text, long maximumBytes) {
        requireMaximum(maximumBytes);
        Objects.requireNonNull(text, "text");
        // prefixEnd reaches the full length only when every code point fit, so no total needs to
        // be built.
        return prefixEnd(text, 0, text.length(), maximumBytes) == text.length();
    }

    /**
     * Largest end offset such that {@code [start, end)} is no larger than {@code maximumBytes}.
     * Surrogate pairs are atomic: the result never splits a pair.
     */
    public static int prefixEnd(
        @NonNull CharSequence text,
        int start,
        int end,
        long maximumBytes) {
        requireRange(text, start, end, "text");
        requireMaximum(maximumBytes);
        int index = start;
        long bytes = 0L;
        while (index < end) {
            long width = encodedWidth(text, index, end);
            // Comparing with the remaining budget rather than adding avoids overflow. The loop
            // stops at the first code point that does not fit, and a pair is tested as one 4-byte
            // unit, so it is never split.
            if (width > maximumBytes - bytes) {
                break;
            }
            bytes += width;
            index += utf16Width(text, index, end);
        }
        return index;
    }

    /** Returns the longest complete UTF-16 prefix whose UTF-8 length is within the limit. */
    @NonNull
    public static String truncateToByteLimit(
        @NonNull CharSequence text,
        long maximumBytes) {
        Objects.requireNonNull(text, "text");
        int end = prefixEnd(text, 0, text.length(), maximumBytes);
        // When the whole String fits, the same instance is returned.
        return text instanceof String string && end == string.length()
            ? string
            : text.subSequence(0, end).toString();
    }

    /**
     * Fits {@code source[sourceStart, sourceEnd)} into a destination replacement. The resulting
     * accepted source end is the longest complete code-unit prefix whose UTF-8 length fits.
     */
    @NonNull
    public static ReplacementFit fitReplacement(
        @NonNull CharSequence destination,
        int destinationStart,
        int destinationEnd,
        @NonNull CharSequence source,
        int sourceStart,
        int sourceEnd,
        long maximumBytes) {
        return fitReplacement(
            encodedLength(destination),
            destination,
            destinationStart,
            destinationEnd,
            source,
            sourceStart,
            sourceEnd,
            maximumBytes);
    }

    /**
     * Fits a replacement using a caller-cached destination byte count.
     *
     * <p>{@code destinationBytes} must describe the whole {@code destination} sequence at the
     * time the replacement starts. The adjacent character and interior replaced range are still
     * inspected here to remove their true contribution, including unpaired surrogates.
     */
    @NonNull
    public static ReplacementFit fitReplacement(
        long destinationBytes,
        @NonNull CharSequence destination,
        int destinationStart,
        int destinationEnd,
        @NonNull CharSequence source,
        int sourceStart,
        int sourceEnd,
        long maximumBytes) {
        requireRange(destination, destinationStart, destinationEnd, "destination");
        requireRange(source, sourceStart, sourceEnd, "source");
        requireMaximum(maximumBytes);

        // No code unit costs more than 3 bytes, since a pair is 4 bytes for 2 units. A larger
        // cached value therefore cannot describe this destination.
        long maximumDestinationBytes = (long) destination.length() * 3L;
        if (destinationBytes < 0L || destinationBytes > maximumDestinationBytes) {
            throw new IllegalArgumentException(
                "The cached destination byte count is invalid.");
        }

        boolean hasBefore = destinationStart > 0;
        boolean replacingRange = destinationStart < destinationEnd;
        boolean hasAfter = destinationEnd < destination.length();
        char before = hasBefore ? destination.charAt(destinationStart - 1) : 0;
        char replacedFirst = replacingRange ? destination.charAt(destinationStart) : 0;
        char replacedLast = replacingRange ? destination.charAt(destinationEnd - 1) : 0;
        char after = hasAfter ? destination.charAt(destinationEnd) : 0;

        long replacedRangeBytes = 0L;
        long removedSurrogateExtra = 0L;
        // The range is counted with its ends as cuts, so a pair straddling an edge had its inner
        // half counted as 1 byte. The join extras add the 2 bytes the whole count also gave that
        // pair, which leaves the outer half at 1 byte in baseBytes. With an empty range, a pair
        // sitting across the insertion point is split the same way.
        if (replacingRange) {
            replacedRangeBytes = encodedLength(
                destination,
                destinationStart,
                destinationEnd);
            removedSurrogateExtra = joinedSurrogateExtra(
                hasBefore,
                before,
                true,
                replacedFirst);
            removedSurrogateExtra += joinedSurrogateExtra(
                true,
                replacedLast,
                hasAfter,
                after);
        } else {
            removedSurrogateExtra = joinedSurrogateExtra(
                hasBefore,
                before,
                hasAfter,
                after);
        }
        replacedRangeBytes = checkedAdd(replacedRangeBytes, removedSurrogateExtra);
        // A cached total smaller than the part being removed cannot be true of this destination.
        if (destinationBytes < replacedRangeBytes) {
            throw new IllegalArgumentException(
                "The cached destination byte count does not match the replacement range.");
        }
        // baseBytes prices the destination without the range, with both cut points treated as
        // breaks. For example, take 'a', a high surrogate, a low surrogate, 'b' (6 bytes) and
        // replace [2, 3). That removes 1 + 2 + 0 = 3, leaving baseBytes 3.
        long baseBytes = destinationBytes - replacedRangeBytes;
        // The size if nothing is inserted, because before and after become neighbours and may pair
        // again. In the example a high surrogate next to 'b' does not join, so the result is 3.
        long boundaryBytes = checkedAdd(
            baseBytes,
            joinedSurrogateExtra(hasBefore, before, hasAfter, after));
        boolean fits = boundaryBytes <= maximumBytes;

        // An empty source accepts nothing and only reports whether the deletion alone fits.
        if (sourceStart == sourceEnd) {
            return new ReplacementFit(sourceStart, boundaryBytes, fits);
        }

        int index = sourceStart;
        long insertedBytes = 0L;
        // The join of before with the first inserted unit is the same for every prefix. Only the
        // last unit, and with it the join to after, changes from prefix to prefix.
        char insertedFirst = source.charAt(sourceStart);
        int acceptedEnd = sourceStart;
        long acceptedTotal = boundaryBytes;

        // Every prefix is checked, since a later prefix may drop a surrogate join at its end.
        while (index < sourceEnd) {
            insertedBytes = checkedAdd(
                insertedBytes,
                encodedWidth(source, index, sourceEnd));
            index += utf16Width(source, index, sourceEnd);
            char insertedLast = source.charAt(index - 1);
            long insertedSurrogateExtra = joinedSurrogateExtra(
                hasBefore,
                before,
                true,
                insertedFirst);
            insertedSurrogateExtra += joinedSurrogateExtra(
                true,
                insertedLast,
                hasAfter,
                after);

            // fits works by subtraction, so once it passes, the plain additions below cannot
            // exceed maximumBytes or overflow.
            if (fits(
                maximumBytes,
                baseBytes,
                insertedBytes,
                insertedSurrogateExtra)) {
                acceptedTotal = baseBytes
                    + insertedBytes
                    + insertedSurrogateExtra;
                acceptedEnd = index;
                // fits starts as whether the bare deletion fits and only ever turns true here.
                // acceptedEnd ends at the last fitting prefix, even after prefixes that did not
                // fit. For example, a lone high surrogate then 'x' before a low surrogate costs 1
                // + 2 for the first prefix but 2 + 0 for both.
                fits = true;
            }
        }

        return new ReplacementFit(acceptedEnd, acceptedTotal, fits);
    }

    /**
     * Returns 4 exactly when utf16Width returns 2, so callers that sum widths and advance the
     * index stay on code-point boundaries.
     */
    private static int encodedWidth(
        @NonNull CharSequence text,
        int index,
        int end) {
        char first = text.charAt(index);
        if (first <= 0x7F) {
            return 1;
        }
        if (first <= 0x7FF) {
            return 2;
        }
        if (Character.isHighSurrogate(first) && index + 1 < end
            && Character.isLowSurrogate(text.charAt(index + 1))) {
            return 4;
        }
        // Lone surrogates, including a high surrogate at the range end, count as one byte.
        return Character.isSurrogate(first) ? 1 : 3;
    }

    private static int utf16Width(
        @NonNull CharSequence text,
        int index,
        int end) {
        return Character.isHighSurrogate(text.charAt(index))
            && index + 1 < end
            && Character.isLowSurrogate(text.charAt(index + 1))
            ? 2
            : 1;
    }

    /**
     * Only a high surrogate on the left of a low surrogate joins. Order matters, and a missing
     * neighbour never joins.
     */
    private static int joinedSurrogateExtra(
        boolean hasLeft,
        char left,
        boolean hasRight,
        char right) {
        return hasLeft
            && hasRight
            && Character.isHighSurrogate(left)
            && Character.isLowSurrogate(right)
            ? JOINED_SURROGATE_EXTRA_BYTES
            : 0;
    }

    private static long checkedAdd(long left, long right) {
        // Negative operands are rejected as well as overflow, which keeps every count
        // non-negative.
        if (left < 0L || right < 0L || left > Long.MAX_VALUE - right) {
            throw new ArithmeticException("UTF-8 byte count overflow.");
        }
        return left + right;
    }

    private static void requireMaximum(long maximumBytes) {
        if (maximumBytes < 0L) {
            throw new IllegalArgumentException("The UTF-8 byte limit cannot be negative.");
        }
    }

    private static void requireRange(
        @NonNull CharSequence text,
        int start,
        int end,
        @NonNull String name) {
        Objects.requireNonNull(text, name);
        if (start < 0 || end < start || end > text.length()) {
            throw new IndexOutOfBoundsException(
                "Invalid " + name + " range: " + start + ".." + end + ".");
        }
    }

    /**
     * Tests whether base + included + boundary is at most maximumBytes by subtracting step by
     * step, so no sum is ever formed that could overflow.
     */
    private static boolean fits(
        long maximumBytes,
        long baseBytes,
        long includedBytes,
        long boundaryBytes) {
        if (baseBytes < 0L
            || includedBytes < 0L
            || boundaryBytes < 0L
            || baseBytes > maximumBytes) {
            return false;
        }
        long maximumIncluded = maximumBytes - baseBytes;
        if (includedBytes > maximumIncluded) {
            return false;
        }
        return boundaryBytes <= maximumIncluded - includedBytes;
    }

    /** Complete-prefix decision and resulting complete byte count. */
    public record ReplacementFit(
        int acceptedSourceEnd,
        long resultingBytes,
        boolean withinLimit) {
        /**
         * acceptedSourceEnd is an absolute index into source, so the caller passes its own
         * sourceEnd rather than a length.
         */
        public boolean acceptsAll(int sourceEnd) {
            return acceptedSourceEnd == sourceEnd;
        }
    }
}
