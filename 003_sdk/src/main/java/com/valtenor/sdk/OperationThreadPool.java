/*
 * Shared executor used by FetchTask and the operations, sized from the CPU count. With 4
 * processors there are 5 core threads and up to 9 threads, and extra threads stop after 1 second
 * idle. ThreadPoolExecutor adds threads above the core size only once the 128-slot queue is full.
 * When the queue and all threads are busy, the default policy throws RejectedExecutionException.
 */
package com.valtenor.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool executor on which operations are processed asynchronously.
 */
abstract class OperationThreadPool {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Numbering starts at 1 and is shared by all threads of the pool, which makes the
            // names unique in thread dumps.
            return new Thread(runnable, "BCOperation #" + threadNumber.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, workQueue, threadFactory);
}
