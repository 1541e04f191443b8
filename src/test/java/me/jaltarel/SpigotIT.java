/*
 * Integration tests for the backend plugin inside the bukkit host. Each test drops the shared
 * table, starts a new folder, and plants switch rows directly in MySQL. It then logs players in
 * through console commands and checks who is admitted, what is printed and which rows remain.
 * Several assertions use the output await returns up to a marker line, such as Made marker after
 * op marker, to prove a message did not appear. Config changes are made by editing the written
 * config.yml while the server runs and then sending serverswitch reload.
 */
package me.jaltarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The backend plugin on the stand-in Spigot server. */
class SpigotIT {
    private static final String CONFIG = "plugins/ServerSwitch/config.yml";
    private static final String ROWS = "SELECT COUNT(*) FROM server_switches WHERE player_name = ?";

    @BeforeEach
    void dropTable() throws Exception {
        Host.update("DROP TABLE IF EXISTS server_switches");
    }

    private static Host server(Path dir) throws Exception {
        Host server = Host.start("bukkit", dir);
        server.await(Host.FREE);
        return server;
    }

    /**
     * Leaves the timestamp to the column default and targets lobby, the servername a new config is
     * written with, so the row admits the player on a fresh server.
     */
    private static void switched(String player) throws Exception {
        Host.update("INSERT INTO server_switches (player_name, target_server) VALUES (?, 'lobby')", player);
    }

    @Test
    void enableWritesConfigCreatesTableAndDisablesWithoutDatabase() throws Exception {
        Path fresh = Host.folder("spigot");
        try (Host server = server(fresh)) {
            assertTrue(Files.readString(fresh.resolve(CONFIG)).contains("servername: lobby"));
            assertEquals(1, Host.tables());
        }

        // Only servername is given; the plugin must keep it and add the missing defaults, such as
        // the kick text.
        Path partial = Host.folder("spigot", CONFIG, "server:\n  servername: survival\n");
        try (Host server = server(partial)) {
            String merged = Files.readString(partial.resolve(CONFIG));
            assertTrue(merged.contains("servername: survival"));
            assertTrue(merged.contains("kick: Default kick message if not set in config."));
        }

        // Nothing is expected to listen on port 1, so connecting fails. Host.start is used
        // directly because server() would wait for a banner that never comes, and the output up to
        // the disable line must not hold that banner.
        try (Host server = Host.start("bukkit", Host.folder("spigot", CONFIG, "database:\n  port: 1\n"))) {
            server.await("Error while connecting to the database");
            assertFalse(server.await("Disabling ServerSwitch").contains(Host.FREE));
        }
    }

    @Test
    void loginNeedsASwitchToThisServer() throws Exception {
        try (Host server = server(Host.folder("spigot"))) {
            switched("alice");
            switched("bob");
            // A switch to survival, not to this server's lobby, which must not admit mallory.
            Host.update("INSERT INTO server_switches (player_name, target_server) VALUES ('mallory', 'survival')");
            server.send("login alice");
            server.await("alice joined the game");
            // The row is removed on a successful login, so one switch admits one login.
            assertEquals(0, Host.count(ROWS, "alice"));
            server.send("login bob");
            server.await("bob joined the game");
            server.send("op alice");
            server.send("login mallory");
            // Only alice, now an operator, is told of the refused login; the bracketed name marks
            // a message sent to that player.
            server.await("[alice] §cmallory attempted to join without going through the proxy!");
            server.await("mallory was refused: Default kick message if not set in config.");
            // op marker prints Made marker, which closes the window that must hold no message to
            // bob, who is not an operator.
            server.send("op marker");
            assertFalse(server.await("Made marker").contains("[bob]"));
        }
    }

    @Test
    void joinAndLeaveMessagesDefaultCustomAndDisabled() throws Exception {
        try (Host server = server(Host.folder("spigot"))) {
            for (String player : new String[]{"alice", "bob", "carol"}) switched(player);
            server.send("login alice");
            server.await("§ealice joined the game");
            server.send("quit alice");
            server.await("§ealice left the game");

            // These edits work only while the written config holds these lines exactly.
            server.edit(CONFIG, "Custom-join-leaveMessages: false", "Custom-join-leaveMessages: true");
            server.send("serverswitch reload");
            server.send("login bob");
            // The newline makes "joined the game" fail to match, so the custom text must end right
            // after joined.
            server.await("§ebob joined\n");
            server.send("quit bob");
            server.await("§ebob left the server");

            server.edit(CONFIG, "Disable-join-leaveMessages: false", "Disable-join-leaveMessages: true");
            server.send("serverswitch reload");
            server.send("login carol");
            server.send("quit carol");
            server.send("op marker");
            // Neither of carol's messages may appear before the marker.
            assertFalse(server.await("Made marker").contains("carol"));
        }
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        try (Host server = server(Host.folder("spigot"))) {
            // The bare command must answer with text naming /serverswitch reload.
            server.send("serverswitch");
            server.await("/serverswitch reload");
            server.edit(CONFIG, "kick: Default kick message if not set in config.", "kick: Use the proxy");
            server.send("serverswitch reload");
            server.await("§aServerSwitch config reloaded!");
            server.send("login mallory");
            server.await("mallory was refused: Use the proxy");
        }
    }

    @Test
    void killedConnectionIsReopened() throws Exception {
        try (Host server = server(Host.folder("spigot"))) {
            // Kills the highest-numbered other connection on test, taken to be the plugin's; count
            // returns that MAX as an int.
            Host.update("KILL ?", Host.count("SELECT MAX(ID) FROM information_schema.PROCESSLIST WHERE DB = 'test' AND ID <> CONNECTION_ID()"));
            // The search starts after the banner that server() already consumed, and the login
            // below must still be served from the database afterwards.
            server.await("TABLE CREATED/EXISTED");
            switched("alice");
            server.send("login alice");
            server.await("alice joined the game");
        }
    }
}
