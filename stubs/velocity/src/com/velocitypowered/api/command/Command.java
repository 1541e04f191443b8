// Stand-in for the Velocity API's command.
package com.velocitypowered.api.command;

public interface Command {
}
