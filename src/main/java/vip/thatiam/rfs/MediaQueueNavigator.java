/*
 * Tracks a playback queue of up to 512 items and decides which item plays on next or previous, in
 * sequential or random order. Every slot gets a fresh identity from a counter that only grows, so
 * the history list, visited set and failed set follow items by identity across moves and removals,
 * and positions are recomputed with indexOf. A history list with a cursor records the play path.
 * Random mode replays that path forward and back before drawing a new unvisited item, while
 * sequential mode steps by position and skips failed items going forward. Identity 0 is never
 * issued and means nothing is current.
 */
package vip.thatiam.rfs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

public final class MediaQueueNavigator {
    /**
     * Once history grows past this, remember drops its oldest entry, so stepping back reaches at
     * most 1024 plays.
     */
    public static final int MAX_HISTORY = 1024;

    private final List<Long> entries = new ArrayList<>();
    private final List<Long> history = new ArrayList<>();
    private final Set<Long> visited = new HashSet<>();
    private final Set<Long> failed = new HashSet<>();
    private final Random random;
    /**
     * Never reset, so an identity is not reissued within one navigator.
     */
    private long nextIdentity;
    private long current;
    /**
     * Index into history of the playing item, -1 while history is empty; entries after it form the
     * forward path that random next replays.
     */
    private int historyCursor = -1;
    private boolean randomNext;

    public MediaQueueNavigator(Random random) {
        this.random = Objects.requireNonNull(random);
    }

    public MediaQueueNavigator() {
        this(new Random());
    }

    /**
     * With size 0 nothing is selected, current stays 0 and currentIndex returns -1.
     */
    public void reset(int size, boolean randomNext) {
        if (size < 0 || size > MediaPlaybackService.MAX_QUEUE_ITEMS)
            throw new IllegalArgumentException("Queue size is outside the playback limit");
        entries.clear();
        history.clear();
        visited.clear();
        failed.clear();
        historyCursor = -1;
        current = 0;
        this.randomNext = randomNext;
        append(size);
        if (size > 0) select(0);
    }

    public void setRandomNext(boolean value) { this.randomNext = value; }
    public boolean randomNext() { return randomNext; }
    /**
     * Returns -1 when current is 0 or no longer in entries; sequential next then scans from
     * position 0.
     */
    public int currentIndex() { return entries.indexOf(current); }
    public int count() { return entries.size(); }
    public int historySize() { return history.size(); }

    public void append(int count) {
        // The limit is checked against the space left, so with 500 entries at most 12 more are
        // accepted.
        if (count < 0 || count > MediaPlaybackService.MAX_QUEUE_ITEMS - entries.size())
            throw new IllegalArgumentException("Queue size is outside the playback limit");
        for (int index = 0; index < count; index++) entries.add(++nextIdentity);
    }

    /**
     * Clears any failure mark so the item can be retried; selecting the item already current only
     * marks it visited and leaves history alone.
     */
    public int select(int index) {
        requireIndex(index);
        long identity = entries.get(index);
        failed.remove(identity);
        remember(identity);
        return index;
    }

    public boolean hasNext() {
        // Failed items are also marked visited, so in random mode they are never drawn again.
        if (randomNext) {
            if (nextHistoryCursor() >= 0) return true;
            for (long identity : entries) if (!visited.contains(identity)) return true;
            return false;
        }
        for (int index = currentIndex() + 1; index < entries.size(); index++) {
            if (!failed.contains(entries.get(index))) return true;
        }
        return false;
    }

    public int next() {
        // In random mode, replaying forward history takes priority over a new draw, so stepping
        // back and then forward returns to the same items.
        int cursor = randomNext ? nextHistoryCursor() : -1;
        if (cursor >= 0) {
            historyCursor = cursor;
            current = history.get(cursor);
            return currentIndex();
        }
        if (randomNext) {
            List<Long> unvisited = new ArrayList<>();
            for (long identity : entries) if (!visited.contains(identity)) unvisited.add(identity);
            if (unvisited.isEmpty()) return -1;
            // Drawing only among unvisited items plays each item at most once; once all are
            // visited, next returns -1.
            remember(unvisited.get(random.nextInt(unvisited.size())));
            return currentIndex();
        }
        int index = currentIndex();
        while (++index < entries.size()) {
            if (!failed.contains(entries.get(index))) {
                remember(entries.get(index));
                return index;
            }
        }
        return -1;
    }

    public boolean hasPrevious() {
        return randomNext ? previousHistoryCursor() >= 0 : currentIndex() > 0;
    }

    public int previous() {
        if (!randomNext) {
            int index = currentIndex() - 1;
            if (index < 0) return -1;
            long identity = entries.get(index);
            // When the previous history entry is this very item, only the cursor moves back and
            // forward history survives; otherwise remember records a new play and truncates after
            // the cursor.
            if (historyCursor > 0 && history.get(historyCursor - 1) == identity) {
                current = identity;
                historyCursor--;
            } else {
                remember(identity);
            }
            return index;
        }
        int cursor = previousHistoryCursor();
        if (cursor < 0) return -1;
        historyCursor = cursor;
        current = history.get(cursor);
        return currentIndex();
    }

    /**
     * Does not advance; a following next skips the item in both modes, including in history walks.
     */
    public void failedCurrent() {
        if (current == 0) return;
        visited.add(current);
        failed.add(current);
    }

    public void move(int source, int target) {
        requireIndex(source);
        requireIndex(target);
        if (source == target) return;
        // Removing before inserting makes target the final position; current follows by identity,
        // so currentIndex changes while history is untouched.
        entries.add(target, entries.remove(source));
    }

    public int remove(int index) {
        requireIndex(index);
        long identity = entries.remove(index);
        boolean removedCurrent = current == identity;
        int priorRemoved = 0;
        int oldCursor = historyCursor;
        // Walking backwards keeps the remaining indexes valid. Each occurrence at or before the
        // cursor shifts the cursor back one: history [a,b,c,b] with the cursor on c at 2, removing
        // b, drops indexes 3 and 1 but counts only 1, leaving [a,c] with the cursor at 1 on c.
        for (int historyIndex = history.size() - 1; historyIndex >= 0; historyIndex--) {
            if (history.get(historyIndex) != identity) continue;
            if (historyIndex <= oldCursor) priorRemoved++;
            history.remove(historyIndex);
        }
        // The min keeps the cursor inside the shortened history; an empty history gives -1.
        historyCursor = Math.min(history.size() - 1, oldCursor - priorRemoved);
        visited.remove(identity);
        failed.remove(identity);
        if (!removedCurrent) return currentIndex();
        // Random mode draws a replacement, while sequential mode plays whatever slid into the
        // removed position, or returns -1 with nothing current if the removed item was last.
        current = 0;
        if (randomNext) return next();
        if (index >= entries.size()) return -1;
        remember(entries.get(index));
        return index;
    }

    /**
     * History entries that have since failed or left the queue are skipped rather than replayed.
     */
    private int nextHistoryCursor() {
        for (int cursor = historyCursor + 1; cursor < history.size(); cursor++) {
            long identity = history.get(cursor);
            if (!failed.contains(identity) && entries.contains(identity)) return cursor;
        }
        return -1;
    }

    private int previousHistoryCursor() {
        for (int cursor = historyCursor - 1; cursor >= 0; cursor--) {
            long identity = history.get(cursor);
            if (!failed.contains(identity) && entries.contains(identity)) return cursor;
        }
        return -1;
    }

    /**
     * A new play discards history beyond the cursor, appends the item and moves the cursor to the
     * end.
     */
    private void remember(long identity) {
        if (current == identity) { visited.add(identity); return; }
        while (history.size() > historyCursor + 1) history.remove(history.size() - 1);
        history.add(identity);
        if (history.size() > MAX_HISTORY) history.remove(0);
        historyCursor = history.size() - 1;
        current = identity;
        visited.add(identity);
    }

    private void requireIndex(int index) {
        if (index < 0 || index >= entries.size())
            throw new IllegalArgumentException("Queue index is outside the current queue");
    }
}
