// Stand-in for the Velocity API's command whose arguments are an array of words.
package com.velocitypowered.api.command;

public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {

    interface Invocation extends CommandInvocation<String[]> {
    }
}
