/*
 * One process-wide "latest playback request wins" token. begin claims a new generation, which
 * makes every older one stale; cancel makes the outstanding one stale too. Generations are never
 * reused, so a stale intent can never become current again.
 */
package vip.thatiam.rfs;

/** Generation counter shared by the media screens and the playback service. */
final class MediaPlaybackRequests {
    private static long latest;
    /** The generation that is still current, or 0 when none is. */
    private static long current;

    private MediaPlaybackRequests() {
    }

    static synchronized long begin() {
        current = ++latest;
        return current;
    }

    static synchronized boolean isCurrent(long generation) {
        return generation > 0 && generation == current;
    }

    static synchronized void cancel() {
        current = 0;
    }
}
