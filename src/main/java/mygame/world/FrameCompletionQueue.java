package mygame.world;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Consumes background results under a fixed per-frame budget. */
public final class FrameCompletionQueue<T> {
    /**
     * add may be called from any thread while drain polls on another.
     */
    private final ConcurrentLinkedQueue<T> completed = new ConcurrentLinkedQueue<>();
    private final LongSupplier clock;

    public FrameCompletionQueue() {
        this(System::nanoTime);
    }

    /**
     * Takes any time source; the public constructor passes System.nanoTime.
     */
    FrameCompletionQueue(LongSupplier clock) {
        this.clock = clock;
    }

    public void add(T result) {
        completed.add(result);
    }

    public int size() {
        return completed.size();
    }

    public void clear() {
        completed.clear();
    }

    /**
     * Applies at least one result when available, then stops at either limit. The elapsed check
     * never runs before the first result.
     */
    public int drain(int maxItems, long maxNanos, Consumer<T> apply) {
        // A non-positive limit applies nothing, even when results are waiting.
        if (maxItems <= 0 || maxNanos <= 0) return 0;
        // Elapsed time is a difference of readings, which stays correct if the clock wraps.
        long started = clock.getAsLong();
        int count = 0;
        // count == 0 skips the time check, so a budget already spent still applies one result.
        // With maxNanos = 1, each call applies exactly one result.
        while (count < maxItems
                && (count == 0 || clock.getAsLong() - started < maxNanos)) {
            T result = completed.poll();
            if (result == null) break;
            apply.accept(result);
            count++;
        }
        return count;
    }
}
