// Stand-in for the Velocity API's scheduled task.
package com.velocitypowered.api.scheduler;

/**
 * This interface is empty, while Velocity's ScheduledTask offers plugin, status and cancel.
 */
public interface ScheduledTask {
}
