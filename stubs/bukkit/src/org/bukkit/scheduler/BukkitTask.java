// Stand-in for the Bukkit API's scheduled task.
package org.bukkit.scheduler;

/**
 * Empty here; Bukkit's task has getTaskId, isCancelled and cancel.
 */
public interface BukkitTask {
}
