// Stand-in for the Bukkit API's command sender (the permission check folded in).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
