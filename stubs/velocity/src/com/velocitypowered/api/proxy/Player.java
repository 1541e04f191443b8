// Stand-in for the Velocity API's player.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    String getUsername();

    void disconnect(Component reason);
}
