// Stand-in for the game's Util (stubs/): only what MelneTra uses.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {
    }

    private static final ExecutorService NON_CRITICAL_IO = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    /** Daemon threads for background I/O whose loss on exit does not matter. */
    public static ExecutorService nonCriticalIoPool() {
        return NON_CRITICAL_IO;
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
