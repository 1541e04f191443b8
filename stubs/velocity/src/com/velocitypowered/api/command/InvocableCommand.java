// Stand-in for the Velocity API's command that is run with an invocation.
package com.velocitypowered.api.command;

public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {
    /**
     * Velocity's also has default suggest and hasPermission methods; only execute is declared
     * here.
     */
    void execute(I invocation);
}
