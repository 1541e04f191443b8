// Stand-in for the Bukkit API's plugin.
package org.bukkit.plugin;

import java.io.InputStream;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    InputStream getResource(String filename);

    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
