/* Stand-in for the platform's thread pools: real threads; the runner waits until the pools are idle between commands. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Trace;

public class ThreadPools {
    private static final AtomicInteger RUNNING = new AtomicInteger();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
        return task -> {
            RUNNING.incrementAndGet();
            executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Trace.say("log: " + name + " error: " + e);
                } finally {
                    synchronized (RUNNING) {
                        RUNNING.decrementAndGet();
                        RUNNING.notifyAll();
                    }
                }
            });
        };
    }

    /** Waits until no pooled task runs. */
    public static void awaitIdle() {
        synchronized (RUNNING) {
            while (RUNNING.get() > 0) {
                try {
                    RUNNING.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
