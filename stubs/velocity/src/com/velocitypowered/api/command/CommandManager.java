// Stand-in for the Velocity API's command registry.
package com.velocitypowered.api.command;

public interface CommandManager {
    void register(String alias, Command command, String... otherAliases);
}
