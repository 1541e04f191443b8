// Stand-in for the Velocity API's context of a command call.
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {
    CommandSource source();

    T arguments();
}
