/*
 * Tracks one conversion's phase in a single atomic reference: cancel may only move RUNNING to
 * CANCELLED, beginCommit only RUNNING to COMMITTING, and whichever compare-and-set wins decides
 * the outcome.
 */
package vip.thatiam.rfs;

import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serializes cancellation with final publication.
 *
 * Once a worker enters {@link Phase#COMMITTING}, cancellation is refused.
 */
final class ConversionControl {
    enum Phase { RUNNING, CANCELLED, COMMITTING, DONE }

    private final AtomicReference<Phase> phase = new AtomicReference<>(Phase.RUNNING);

    boolean cancel() {
        return phase.compareAndSet(Phase.RUNNING, Phase.CANCELLED);
    }

    Phase phase() {
        return phase.get();
    }

    void check() throws InterruptedIOException {
        if (phase.get() == Phase.CANCELLED || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(
                "Conversion cancelled. The original file is unchanged.");
        }
    }

    void beginCommit() throws InterruptedIOException {
        check();
        // check runs first so thread interruption also blocks the commit; the compare-and-set then
        // fails if cancel won in between.
        if (!phase.compareAndSet(Phase.RUNNING, Phase.COMMITTING)) {
            throw new InterruptedIOException(
                "Conversion cancelled before publication.");
        }
    }

    void done() {
        phase.set(Phase.DONE);
    }
}
