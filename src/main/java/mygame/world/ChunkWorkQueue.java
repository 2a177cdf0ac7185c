/*
 * Runs chunk jobs on a fixed pool of daemon workers behind a bounded waiting queue. submit wraps
 * each task in a Job tagged with its chunk key and mesh flag, and returns false instead of
 * blocking when no slot is free or the pool is shut down. cancelUnneeded removes waiting jobs
 * whose key the caller's predicate rejects and returns exactly the keys it removed.
 */
package mygame.world;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Bounded executor whose queue can be pruned by coordinate before stale work starts. */
public final class ChunkWorkQueue implements AutoCloseable {
    public record Key(long chunk, boolean mesh) {}

    private record Job(Key key, Runnable work) implements Runnable {
        @Override public void run() { work.run(); }
    }

    private final ThreadPoolExecutor executor;

    public ChunkWorkQueue(int workers, int waitingCapacity) {
        executor = new ThreadPoolExecutor(
                workers, workers, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(waitingCapacity),
                task -> {
                    Thread thread = new Thread(task, "chunk-worker");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    public boolean hasCapacity() {
        return !executor.isShutdown() && executor.getQueue().remainingCapacity() > 0;
    }

    /** Submits work only when a waiting slot exists; returns false otherwise. */
    public boolean submit(long chunk, boolean mesh, Runnable work) {
        if (!hasCapacity()) return false;
        try {
            executor.execute(new Job(new Key(chunk, mesh), work));
            return true;
        } catch (RejectedExecutionException unavailable) {
            // If the queue fills between the capacity check and execute, or the pool shuts down,
            // AbortPolicy throws, and this turns that into the same false result.
            return false;
        }
    }

    public List<Key> cancelUnneeded(Predicate<Key> needed) {
        List<Key> cancelled = new ArrayList<>();
        for (Runnable task : executor.getQueue()) {
            // The cast holds because the executor is private and submit only ever enqueues Job
            // instances.
            Job job = (Job) task;
            // remove returns false when a worker has already taken the job, so a job that has
            // started is never reported as cancelled.
            if (!needed.test(job.key) && executor.remove(job)) cancelled.add(job.key);
        }
        return cancelled;
    }

    public int queuedCount() { return executor.getQueue().size(); }
    public int activeCount() { return executor.getActiveCount(); }

    @Override public void close() { executor.shutdownNow(); }
}
