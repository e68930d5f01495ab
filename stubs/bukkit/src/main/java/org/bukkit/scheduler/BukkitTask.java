// Stand-in for Bukkit's BukkitTask: a runnable due at a tick, repeated every period ticks when
// the period is above 0.
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    public BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    /** Tells whether the task runs at this tick, and moves it on to its next one. */
    public boolean isDue(long tick) {
        if (cancelled || nextTick > tick) {
            return false;
        }
        nextTick += period;
        cancelled = period <= 0;
        return true;
    }

    public void run() {
        runnable.run();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
