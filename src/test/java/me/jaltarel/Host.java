/*
 * Runs a server host jar, or the update site source file, as a child Java process in its own
 * folder. A test can type console lines into it and wait for text in its merged output. A daemon
 * thread copies all output into a shared buffer, and await searches that buffer from a mark that
 * each match moves forward, so waits must follow the order lines are printed and no line is
 * matched twice. close sends stop and kills the process if it hangs. Static helpers open a new
 * JDBC connection per call to the local MySQL database test and poll row counts until they reach a
 * wanted value.
 */
package me.jaltarel;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A stand-in host (or the update site) run as a process, as a user starts it; and the database the plugins share. */
final class Host implements AutoCloseable {
    /** The banner's line of a plugin that runs in Free mode. */
    static final String FREE = "You are using the Free version with limited features.";
    /**
     * JVM options for a host that checks for updates: the JDK resolves host names from the given
     * hosts file and trusts the certificates in keystore.jks. start puts them before -jar so they
     * are read as JVM options, not program arguments.
     */
    static final String[] UPDATE_SITE_SETTINGS = {
            "-Djdk.net.hosts.file=" + Path.of("stubs/updates/hosts").toAbsolutePath(),
            "-Djavax.net.ssl.trustStore=" + Path.of("stubs/updates/keystore.jks").toAbsolutePath()};

    final Path dir;
    private final Process process;
    private final PrintWriter console;
    /**
     * Written by the reader thread and read by the test thread. StringBuffer's methods are
     * synchronized, so indexOf and substring see whole appends.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * Offset where the next await starts searching; only the test thread touches it.
     */
    private int mark;

    private Host(Path dir, List<String> command) throws IOException {
        this.dir = dir;
        // Stderr is merged so stack traces can be awaited too. The working folder makes relative
        // paths such as plugins/ resolve inside the host folder.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Autoflush makes each println reach the process at once.
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // read returns -1 when the process closes its output, which ends the loop and the
                // thread.
                for (int n; (n = in.read(buffer)) > 0; ) output.append(buffer, 0, n);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive if a host never exits.
        reader.setDaemon(true);
        reader.start();
    }

    /** A new server folder holding plugins/ with the built plugin jar. */
    static Path folder(String name) throws IOException {
        // Each call makes a new unique folder under target/hosts, prefixed with name, so no two
        // hosts share plugin files.
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target/hosts")), name);
        // The plugin.jar system property must be set, because Path.of throws on null.
        Path plugin = Path.of(System.getProperty("plugin.jar"));
        Files.copy(plugin, Files.createDirectories(dir.resolve("plugins")).resolve(plugin.getFileName()));
        return dir;
    }

    /** A new server folder with the plugin jar and a file of the test's own. */
    static Path folder(String name, String file, String content) throws IOException {
        Path dir = folder(name);
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), content);
        return dir;
    }

    /** Starts the stand-in of stubs/<name> in the folder: java [settings] -jar <stand-in jar>. */
    static Host start(String name, Path dir, String... settings) throws IOException {
        // UTF-8 output matches the reader's decoding, which the awaited § colour codes need.
        List<String> command = new ArrayList<>(List.of("java", "-Dfile.encoding=UTF-8"));
        command.addAll(List.of(settings));
        // The path is absolute because the process runs in the host folder; for bukkit it is
        // stubs/bukkit/target/bukkit-standin-1.0-server.jar.
        command.addAll(List.of("-jar", Path.of("stubs", name, "target", name + "-standin-1.0-server.jar").toAbsolutePath().toString()));
        return new Host(dir, command);
    }

    /** Starts the update site on the releases folder. */
    static Host updateSite(Path releases) throws Exception {
        // Runs UpdateSite.java through Java's source-file launcher from the project folder, where
        // the relative keystore path resolves. The releases folder is its one argument.
        Host site = new Host(Path.of("").toAbsolutePath(), List.of("java", "-Djavax.net.ssl.keyStore=stubs/updates/keystore.jks",
                "-Djavax.net.ssl.keyStorePassword=changeit", "stubs/updates/UpdateSite.java", releases.toString()));
        // Blocks until the site is ready, so hosts started later can reach it.
        site.await("Update site serving");
        return site;
    }

    void send(String line) {
        console.println(line);
    }

    /** Waits for the text after the last awaited one; answers the output up to it. */
    String await(String text) throws InterruptedException {
        // Polls every 50 ms for at most 20 s.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            int at = output.indexOf(text, mark);
            if (at >= 0) {
                // Returns everything from the old mark through the match. For example, with mark
                // 10 and a text of length 5 found at 30, it returns offsets 10 to 35 and sets mark
                // to 35. This lets callers assert that something did not appear before a marker
                // line.
                String seen = output.substring(mark, at + text.length());
                mark = at + text.length();
                return seen;
            }
            Thread.sleep(50);
        }
        // fail throws and shows the output not yet consumed; the return only satisfies the
        // compiler.
        return fail("No \"" + text + "\" in:\n" + output.substring(mark));
    }

    @Override
    public void close() throws InterruptedException {
        // PrintWriter swallows write errors, so this also works when the process has already
        // exited. A host still running 10 s later is killed.
        send("stop");
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
    }

    /** Replaces text in a file of the host's folder. */
    void edit(String file, String from, String to) throws IOException {
        Path path = dir.resolve(file);
        // Replaces every occurrence, or silently nothing when from is absent. A running plugin
        // sees the change only after it reloads.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    private static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
    }

    static void update(String sql, Object... values) throws SQLException {
        try (Connection connection = database(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    static int count(String sql, Object... values) throws SQLException {
        try (Connection connection = database(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            try (ResultSet result = statement.executeQuery()) {
                // The result of next() is not checked: an aggregate query always yields one row,
                // and getInt gives 0 for SQL NULL, as with MAX over no rows.
                result.next();
                return result.getInt(1);
            }
        }
    }

    static int tables() throws SQLException {
        // Matches the table name in every schema the account can see, not only in test.
        return count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME = 'server_switches'");
    }

    /** Waits for the row of a switch made in the last seconds. */
    static void awaitSwitch(String player, String server) throws Exception {
        // The 5-second window keeps an older row for the same player and server from counting.
        awaitCount(1, 5, "SELECT COUNT(*) FROM server_switches WHERE player_name = ? AND target_server = ?"
                + " AND timestamp > NOW() - INTERVAL 5 SECOND", player, server);
    }

    /** Polls the count until it is the expected one; fails after the seconds given. */
    static void awaitCount(int expected, int seconds, String sql, Object... values) throws Exception {
        // Multiplying by 1000L keeps the deadline in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Returns at once if the count already matches; otherwise it re-queries every 100 ms. The
        // failure message runs the query again to show its latest value.
        while (count(sql, values) != expected) {
            if (System.currentTimeMillis() > end) fail("Count " + count(sql, values) + " instead of " + expected + " for " + sql);
            Thread.sleep(100);
        }
    }
}
