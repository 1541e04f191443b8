/*
 * Runs each host against one update site that serves jars from a temporary releases folder,
 * reached through Host.UPDATE_SITE_SETTINGS. The site starts once for the class and stops after
 * all tests, and before each test the folder is refilled with 1.3.1 and 1.4.0 jars. The bukkit and
 * bungee hosts must report 1.4.0 as newer and download its exact bytes. Once 1.4.0 is removed,
 * they must report being on the latest version; velocity only has to name the newer one.
 */
package me.jaltarel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each plugin's update check against the stand-in update site. */
class UpdateIT {
    /**
     * The plugin's own version is 1.3.1 and the newest jar served is 1.4.0.
     */
    private static final String NEWER = "A new version of ServerSwitch is available! Current: 1.3.1, Latest: 1.4.0";
    private static final String LATEST = "You are using the latest version of ServerSwitch.";
    private static final byte[] RELEASE = "the 1.4.0 release".getBytes();
    private static Path releases;
    private static Host site;

    @BeforeAll
    static void startSite() throws Exception {
        releases = Files.createTempDirectory(Files.createDirectories(Path.of("target/hosts")), "releases");
        site = Host.updateSite(releases.toAbsolutePath());
    }

    @AfterAll
    static void stopSite() throws Exception {
        site.close();
    }

    /**
     * Restores the 1.4.0 jar that downloadsThenSaysLatest deletes.
     */
    @BeforeEach
    void publish() throws Exception {
        Files.writeString(releases.resolve("serverswitch-1.3.1.jar"), "the 1.3.1 release");
        Files.write(releases.resolve("serverswitch-1.4.0.jar"), RELEASE);
    }

    private static void downloadsThenSaysLatest(String standin, String folder) throws Exception {
        Path dir = Host.folder(standin);
        try (Host host = Host.start(standin, dir, Host.UPDATE_SITE_SETTINGS)) {
            host.await(NEWER);
            host.await("Please restart your server to apply the update.");
            assertArrayEquals(RELEASE, Files.readAllBytes(dir.resolve(folder).resolve("serverswitch-1.4.0.jar")));
        }
        // With 1.4.0 gone, 1.3.1 is the newest jar served, so a fresh folder must report being up
        // to date.
        Files.delete(releases.resolve("serverswitch-1.4.0.jar"));
        try (Host host = Host.start(standin, Host.folder(standin), Host.UPDATE_SITE_SETTINGS)) {
            host.await(LATEST);
        }
    }

    @Test
    void spigotDownloadsANewerVersion() throws Exception {
        // The plugins download to different folders: plugins/update here, plugins/updates for
        // bungee.
        downloadsThenSaysLatest("bukkit", "plugins/update");
    }

    @Test
    void bungeeDownloadsANewerVersion() throws Exception {
        downloadsThenSaysLatest("bungee", "plugins/updates");
    }

    @Test
    void velocityNamesANewerVersion() throws Exception {
        try (Host host = Host.start("velocity", Host.folder("velocity"), Host.UPDATE_SITE_SETTINGS)) {
            host.await(NEWER);
        }
    }
}
