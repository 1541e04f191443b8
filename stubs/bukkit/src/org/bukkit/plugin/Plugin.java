// Stand-in for the Bukkit API's plugin.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
