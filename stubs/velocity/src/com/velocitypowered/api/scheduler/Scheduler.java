// Stand-in for the Velocity API's scheduler.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    /**
     * Only repeat and schedule exist here, while Velocity's builder also has delay and clearing
     * methods.
     */
    interface TaskBuilder {
        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
