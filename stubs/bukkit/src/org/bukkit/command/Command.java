// Stand-in for the Bukkit API's command.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    /**
     * Starts empty here, whereas Bukkit's one-argument constructor sets "/" plus the name.
     */
    protected String usageMessage = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
