/*
 * Runs key-value writes one at a time on a single daemon thread in queue order, and gives each
 * caller a future that completes when its write finishes or fails. A new write may replace the
 * value of a queued write instead of adding one. flush and close add barrier entries whose futures
 * complete once everything queued before them has run.
 */
package mygame.util;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serializes save writes on a single background thread.
 * Coalescing is deliberately restricted to the tail of the queue, so edits A,B,A
 * can never be reordered into A,A,B.
 */
final class OrderedSaveWriter<K, V> implements AutoCloseable {
    @FunctionalInterface
    interface Write<K, V> {
        void write(K key, V value) throws Exception;
    }

    private final Write<K, V> write;
    private final ExecutorService executor;
    private final ArrayDeque<Request> pending = new ArrayDeque<>();
    /**
     * True while a drain task is scheduled or running; it is read and written only under this
     * object's lock, so at most one drain works through the queue.
     */
    private boolean running;
    private boolean closed;

    private final class Request {
        final K key;
        V value;
        final boolean coalescible;
        final boolean barrier;
        final CompletableFuture<Void> done = new CompletableFuture<>();

        Request(K key, V value, boolean coalescible, boolean barrier) {
            this.key = key;
            this.value = value;
            this.coalescible = coalescible;
            this.barrier = barrier;
        }
    }

    OrderedSaveWriter(Write<K, V> write) {
        this.write = Objects.requireNonNull(write);
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "world-save-writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    synchronized CompletableFuture<Void> submit(K key, V value, boolean coalescible) {
        if (closed) throw new IllegalStateException("Save writer is closed");
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        Request last = pending.peekLast();
        // A barrier is never coalescible, so no write merges across a flush; a request already
        // taken by drain has left the queue, so its value never changes while it is being written.
        if (coalescible && last != null && last.coalescible && last.key.equals(key)) {
            last.value = value;
            return last.done;
        }
        return enqueue(new Request(key, value, coalescible, false));
    }

    synchronized CompletableFuture<Void> flush() {
        if (closed) throw new IllegalStateException("Save writer is closed");
        return enqueue(new Request(null, null, false, true));
    }

    private CompletableFuture<Void> enqueue(Request request) {
        pending.addLast(request);
        if (!running) {
            running = true;
            executor.execute(this::drain);
        }
        return request.done;
    }

    private void drain() {
        while (true) {
            Request request;
            synchronized (this) {
                request = pending.pollFirst();
                if (request == null) {
                    // Cleared under the same lock as the empty check, so a request enqueued just
                    // after this starts a fresh drain instead of being stranded.
                    running = false;
                    return;
                }
            }
            try {
                if (!request.barrier) write.write(request.key, request.value);
                request.done.complete(null);
            } catch (Throwable failure) {
                // A failed write fails only its own future, and later requests still run.
                request.done.completeExceptionally(failure);
            }
        }
    }

    @Override
    public void close() {
        CompletableFuture<Void> drained;
        synchronized (this) {
            if (closed) return;
            closed = true;
            drained = enqueue(new Request(null, null, false, true));
        }
        // Waits outside the lock because drain needs the lock to take requests; waiting while
        // holding it would never finish.
        drained.join();
        executor.shutdown();
    }
}
