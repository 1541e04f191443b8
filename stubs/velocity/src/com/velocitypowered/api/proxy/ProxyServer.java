// Stand-in for the Velocity API's proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.scheduler.Scheduler;

public interface ProxyServer {
    CommandManager getCommandManager();

    Scheduler getScheduler();
}
