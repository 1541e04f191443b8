/*
 * Integration tests that run the BungeeCord plugin jar inside a host process and check the results
 * through the host's console output and the shared MySQL table server_switches. Each test drops
 * the table, starts a new folder, and drives the proxy with console commands such as connect or
 * serverswitch reload. It then waits on rows or log lines, and sleeps only where a row must be
 * shown to survive.
 */
package me.jaltarel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The BungeeCord plugin on the stand-in proxy. */
class BungeeIT {
    private static final String CONFIG = "plugins/ServerSwitch/bungeeconfig.yml";
    private static final String ROWS = "SELECT COUNT(*) FROM server_switches WHERE player_name = ?";

    @BeforeEach
    void dropTable() throws Exception {
        // The database outlives every host and test class. Dropping the table makes each test see
        // the plugin create it afresh and start counting from zero rows.
        Host.update("DROP TABLE IF EXISTS server_switches");
    }

    /**
     * Package-visible so WholeIT can reuse it. It returns only once the Free-mode banner is
     * printed, which is taken as the plugin being enabled.
     */
    static Host proxy(Path dir) throws Exception {
        Host proxy = Host.start("bungee", dir);
        proxy.await(Host.FREE);
        return proxy;
    }

    @Test
    void enableWritesConfigAndCreatesTable() throws Exception {
        Path dir = Host.folder("bungee");
        try (Host proxy = proxy(dir)) {
            // The written config must equal the bundled resource character for character.
            assertEquals(Files.readString(Path.of("src/main/resources/bungeeconfig.yml")), Files.readString(dir.resolve(CONFIG)));
            assertEquals(1, Host.tables());
        }
    }

    @Test
    void everySwitchIsRecorded() throws Exception {
        try (Host proxy = proxy(Host.folder("bungee"))) {
            proxy.send("connect alice lobby");
            proxy.send("connect bob survival");
            Host.awaitSwitch("alice", "lobby");
            Host.awaitSwitch("bob", "survival");
        }
    }

    @Test
    void rowsAreDeletedOnceOlderThanTheDeleteEntryTime() throws Exception {
        // Works only while the bundled config holds exactly deleteentrytime: "60". Otherwise
        // replace changes nothing and the row ages below no longer fit.
        Path dir = Host.folder("bungee", CONFIG, Files.readString(Path.of("src/main/resources/bungeeconfig.yml"))
                .replace("deleteentrytime: \"60\"", "deleteentrytime: \"7\""));
        try (Host proxy = proxy(dir)) {
            Host.update("INSERT INTO server_switches VALUES ('old', 'lobby', NOW() - INTERVAL 20 SECOND)");
            Host.awaitCount(0, 10, ROWS, "old");
            proxy.send("connect alice lobby");
            Host.awaitCount(1, 2, ROWS, "alice");
            // awaitCount returns within about 100 ms of the insert, so after this sleep alice's
            // row is about 6 s old, under the 7 s limit, and must still exist. The next wait
            // allows until the row is about 12 s old.
            Thread.sleep(6000);
            assertEquals(1, Host.count(ROWS, "alice"));
            Host.awaitCount(0, 6, ROWS, "alice");
        }
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        try (Host proxy = proxy(Host.folder("bungee"))) {
            // Awaits match in output order, so the parsed blacklist must be logged before the
            // reload reply.
            proxy.edit(CONFIG, "blacklist: []", "blacklist: [eve]");
            proxy.send("serverswitch reload");
            proxy.await("Loaded blacklist: [eve]");
            proxy.await("§aServerSwitch config reloaded!");
        }
    }
}
