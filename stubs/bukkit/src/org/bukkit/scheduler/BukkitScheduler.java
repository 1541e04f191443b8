// Stand-in for the Bukkit API's scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Declares only two of Bukkit's scheduler methods.
 */
public interface BukkitScheduler {
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
