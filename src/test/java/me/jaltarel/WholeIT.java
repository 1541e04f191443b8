/*
 * Runs the bungee and bukkit hosts together on the shared table. alice's connect through the proxy
 * writes her row and the server admits her login, while mallory, who has no row, is refused.
 */
package me.jaltarel;

import org.junit.jupiter.api.Test;

/** A switch through the stand-in BungeeCord proxy lets the player into the stand-in Spigot server. */
class WholeIT {

    @Test
    void onlyAPlayerWhoSwitchedThroughTheProxyGetsIn() throws Exception {
        Host.update("DROP TABLE IF EXISTS server_switches");
        try (Host proxy = BungeeIT.proxy(Host.folder("bungee")); Host server = Host.start("bukkit", Host.folder("spigot"))) {
            // Waits for the banner itself, since Host.start does not.
            server.await(Host.FREE);
            proxy.send("connect alice lobby");
            Host.awaitCount(1, 5, "SELECT COUNT(*) FROM server_switches WHERE player_name = 'alice'");
            server.send("login alice");
            server.await("alice joined the game");
            server.send("login mallory");
            server.await("mallory was refused");
        }
    }
}
