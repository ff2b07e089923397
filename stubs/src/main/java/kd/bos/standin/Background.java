// Stand-in for the host platform's background execution (thread pools, scheduled jobs, events): runs work on
// threads and tracks it so that the start (host.Main) and tests can wait until all of it has ended.
package kd.bos.standin;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Background {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-background");
        t.setDaemon(true);
        return t;
    });
    private static final ConcurrentLinkedQueue<Future<?>> TRACKED = new ConcurrentLinkedQueue<>();

    private Background() {
    }

    /** Runs the work on a thread and tracks it; a failure is logged to standard error, as a platform pool would. */
    public static void submit(Runnable work) {
        TRACKED.add(POOL.submit(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                System.err.println("[background] " + work.getClass().getName() + " failed: " + t);
                t.printStackTrace();
            }
        }));
    }

    /** Waits until all tracked work, including work submitted by that work, has ended. */
    public static void awaitAll() {
        Future<?> f;
        while ((f = TRACKED.poll()) != null) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                System.err.println("[background] " + e.getCause());
            }
        }
    }
}
