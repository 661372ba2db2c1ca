/*
 * Shares one thread pool for background tasks. The JVM initializes the nested holder class on the
 * first getExecutor call, which makes creating the pool lazy and thread-safe without locking.
 */
package com.renvozo.library.openaccount.utils;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorUtils {

    private static final class ExecutorHolder {

        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

        /**
         * The core size is at least 2. With 4 CPUs there are 3 core threads and MAXIMUM_POOL_SIZE
         * is 9.
         */
        private static final int CORE_POOL_SIZE = Math.max(2, CPU_COUNT - 1);

        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

        /**
         * Only threads above the core count end after 30 idle seconds, because
         * allowCoreThreadTimeOut is not set.
         */
        private static final int KEEP_ALIVE_SECONDS = 30;

        /**
         * This queue is unbounded, so tasks beyond the busy core threads wait here.
         * ThreadPoolExecutor only starts extra threads when its queue refuses a task.
         */
        private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

        private static final ThreadFactory sThreadFactory = new ThreadFactory() {

            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(@NonNull Runnable r) {
                // Threads are numbered from 1 in creation order, which makes them easy to tell
                // apart in thread dumps.
                return new Thread(r, "OpenAccountExecutorUtil #" + mCount.getAndIncrement());
            }
        };

        private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue,
                sThreadFactory);
    }

    public static Executor getExecutor() {
        return ExecutorHolder.sExecutor;
    }

    public static void execute(Runnable task)
    {
        getExecutor().execute(task);
    }

}
