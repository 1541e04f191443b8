/*
 * Integration tests for the Velocity plugin inside the velocity host, on the same MySQL table as
 * the other plugins. Each test drops the table, starts a new folder, and waits for the activation
 * line. It then drives the proxy with connect and serverswitch reload, checking rows and log
 * lines.
 */
package me.jaltarel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Velocity plugin on the stand-in proxy. */
class VelocityIT {
    private static final String ROWS = "SELECT COUNT(*) FROM server_switches WHERE player_name = ?";

    @BeforeEach
    void dropTable() throws Exception {
        Host.update("DROP TABLE IF EXISTS server_switches");
    }

    /**
     * Waits for the activation line instead of the Free-mode banner.
     */
    private static Host proxy(Path dir) throws Exception {
        Host proxy = Host.start("velocity", dir);
        proxy.await("ServerSwitch plugin activated");
        return proxy;
    }

    @Test
    void initWritesConfigLoadsBlacklistAndCreatesTable() throws Exception {
        Path dir = Host.folder("velocity");
        // Started without proxy(), because awaiting the activation line first would move the mark
        // past the blacklist and table lines that these awaits need, in this order.
        try (Host proxy = Host.start("velocity", dir)) {
            proxy.await("Loaded blacklist: []");
            proxy.await("Table created or already exists.");
            proxy.await("ServerSwitch plugin activated");
            // The config is written to plugins/serverswitch and must equal the bundled
            // velocityconfig.conf exactly.
            assertEquals(Files.readString(Path.of("src/main/resources/velocityconfig.conf")),
                    Files.readString(dir.resolve("plugins/serverswitch/velocityconfig.conf")));
            assertEquals(1, Host.tables());
        }
    }

    @Test
    void everySwitchIsRecorded() throws Exception {
        try (Host proxy = proxy(Host.folder("velocity"))) {
            proxy.send("connect carol lobby");
            proxy.send("connect dave survival");
            Host.awaitSwitch("carol", "lobby");
            Host.awaitSwitch("dave", "survival");
        }
    }

    @Test
    void rowsOlderThanTwoSecondsAreDeleted() throws Exception {
        try (Host proxy = proxy(Host.folder("velocity"))) {
            Host.update("INSERT INTO server_switches VALUES ('old', 'lobby', NOW() - INTERVAL 10 SECOND)");
            // With the config as written by default, a 10-second-old row must go within 4 s, and
            // carol's fresh row within 6 s of being seen.
            Host.awaitCount(0, 4, ROWS, "old");
            proxy.send("connect carol lobby");
            Host.awaitCount(1, 2, ROWS, "carol");
            Host.awaitCount(0, 6, ROWS, "carol");
        }
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        try (Host proxy = proxy(Host.folder("velocity"))) {
            // The edit relies on the written config holding blacklist = [] exactly.
            proxy.edit("plugins/serverswitch/velocityconfig.conf", "blacklist = []", "blacklist = [eve]");
            proxy.send("serverswitch reload");
            proxy.await("Loaded blacklist: [eve]");
            proxy.await("§aServerSwitch config reloaded!");
        }
    }
}
