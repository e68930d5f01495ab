// Stand-in for Bukkit's BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
        // No already-scheduled check, unlike Bukkit.
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this, delay);
    }
}
