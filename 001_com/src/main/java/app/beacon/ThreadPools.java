/*
 * A shared executor for background operations, sized from the processor count: with 4 CPUs it
 * keeps 5 core threads and can grow to 9. Extra threads start only once the 128-slot queue is
 * full, and they exit after one idle second. Tasks beyond that capacity are rejected under the
 * default policy.
 */
package app.beacon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPools {
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    public static final int corePoolSize = cpuCount + 1;
    public static final int maximumPoolSize = cpuCount * 2 + 1;

    public static final ThreadFactory threadFactory = new ThreadFactory() {
        // The atomic counter gives each thread a distinct number starting at 1, even when threads
        // are created at the same time.
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "BCOperation #" + this.threadNumber.getAndIncrement());
        }
    };

    public static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(128);
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
}
