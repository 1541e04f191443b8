/*
 * Records every server connection a player makes through the Velocity proxy as a row in a MySQL
 * table. Free or premium mode is decided once at startup by a remote key check. Startup loads the
 * config and blacklist, registers a reload command, checks the key, opens one shared JDBC
 * connection, creates the table and starts a two-second purge timer. Each connect event passes a
 * blacklist check (premium only) and a daily cap (free only) before its insert. The config,
 * connection and premium flag are shared by the event handlers, the scheduler tasks and the timer
 * thread.
 */
package me.jaltarel.serverSwitchProVelocity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import ninja.leaping.configurate.ConfigurationNode;
import ninja.leaping.configurate.hocon.HoconConfigurationLoader;

import org.slf4j.Logger;

/**
 * The version here must match the hard-coded currentVersion in checkForUpdates; the two are never
 * compared, so both need changing together.
 */
@Plugin(id = "serverswitch", name = "ServerSwitchVelocity", version = "1.3.1", description = "ServerSwitch for Velocity", url = "plugin-author.example", authors = {"ExampleAuthor"})
public final class ServerSwitchVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // A single JDBC connection shared by the connect handler and the timer thread; it is assigned
    // only when connectToDatabase succeeds.
    private Connection connection;
    private Timer timer;
    // The connect handler and getTableName read this on every call, so a reload takes effect on
    // the next event without restarting.
    private ConfigurationNode config;
    // Usernames are matched with List.contains, which is exact and case-sensitive.
    private List<String> blacklist;

    // Set only once, during initialization; the reload command does not re-check the key.
    private boolean isPremium = false; // API-Validierung für Premium-Funktionen

    private final String DEFAULT_TABLE_NAME = "server_switches";

    // Für die kostenlose Version verwenden wir eine einfache tägliche Zählung (10k Switches/Tag)
    private final AtomicInteger dailyUsageCounter = new AtomicInteger(0);
    // The day that dailyUsageCounter belongs to, in the system default time zone; only
    // checkAndResetDailyCounter advances it.
    private LocalDate currentDate = LocalDate.now();
    private final int FREE_VERSION_DAILY_LIMIT = 10000;

    @Inject
    public ServerSwitchVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // The config must load first, because the blacklist, the key lookup and the database
        // settings all read from it.
        loadConfig();
        loadBlacklist();

        server.getCommandManager().register("serverswitch", new SimpleCommand() {
            @Override
            public void execute(Invocation invocation) {
                // Only a first argument of "reload" (any case) does anything; other or missing
                // arguments get no reply.
                if (invocation.arguments().length > 0 && invocation.arguments()[0].equalsIgnoreCase("reload")) {
                    // This reloads only the config and blacklist. Premium status and the open
                    // database connection stay as set at startup.
                    loadConfig();
                    loadBlacklist(); // Blacklist neu laden
                    invocation.source().sendMessage(Component.text("§aServerSwitch config reloaded!"));
                }
            }
        });

        // Prüfe API Key für Premium vs. Free
        String apiKey = config.getNode("api", "key").getString();
        // This runs before connectToDatabase because getTableName, used when the table is created,
        // depends on isPremium.
        this.isPremium = validateApiKey(apiKey);

        connectToDatabase();
        // The timer starts after the connection attempt so its first purge, two seconds later, has
        // a connection to use.
        startAutoDeleteTimer();
        logger.info("ServerSwitch plugin activated");

        // Automatische Updateprüfung (auch für Free)
        if (config.getNode("settings", "auto-update").getBoolean(true)) {
            // This runs once on the proxy scheduler so the HTTP request does not block
            // initialization; it is enabled unless auto-update is set to false.
            server.getScheduler().buildTask(this, this::checkForUpdates).schedule();
        }

        // Täglichen Counter überprüfen und ggf. zurücksetzen
        server.getScheduler().buildTask(this, this::checkAndResetDailyCounter)
                .repeat(60, TimeUnit.SECONDS)
                .schedule();
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getUsername();
        String serverName = event.getServer().getServerInfo().getName();

        // Blacklist prüfen (nur bei Premium!)
        if (isPremium && blacklist != null && blacklist.contains(playerName)) {
            player.disconnect(Component.text(
                    config.getNode("messages", "blacklisted").getString("You are blacklisted and cannot join this server.")
            ));
            logger.info("Blacklisted player " + playerName + " attempted to switch servers and was disconnected.");
            return;
        }

        // Kostenlose Version: Limit prüfen
        if (!isPremium) {
            // Example: with the counter at 9999, the next switch is allowed and raises it to
            // 10000, and every later switch that day is refused.
            if (dailyUsageCounter.get() >= FREE_VERSION_DAILY_LIMIT) {
                player.disconnect(Component.text("§cFree version daily limit reached (10,000 switches). Please try again tomorrow or upgrade to Premium."));
                logger.info("Free version daily limit reached. Player " + playerName + " was disconnected.");
                return;
            } else {
                // Spieler darf, dann Tageszähler hochsetzen
                dailyUsageCounter.incrementAndGet();
            }
        }

        // ServerSwitch in DB eintragen (für kostenlose und Premium-Version)
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        // The table key is player name plus timestamp. A second insert for the same player with an
        // equal stored timestamp fails with an SQLException, which is logged and dropped.
        sendServerSwitchToDatabase(playerName, serverName, currentTime);
    }

    /**
     * Setzt den täglichen Zähler zurück, wenn ein neuer Tag begonnen hat.
     */
    private void checkAndResetDailyCounter() {
        LocalDate today = LocalDate.now();
        // The task repeats every 60 seconds, so the reset lands up to a minute after midnight;
        // switches in that gap still count toward the previous day.
        if (!today.equals(currentDate)) {
            dailyUsageCounter.set(0);
            currentDate = today;
            logger.info("Daily usage counter reset to 0");
        }
    }

    /**
     * API-Validierung: Prüft, ob 'valid' als 'status' gesetzt ist. Nur dann Premiumfeatures.
     */
    private boolean validateApiKey(String apiKey) {
        try {
            URL url = new URL("https://api.plugin-author.example/v1/get?key=" + apiKey + "&user_id=YOUR_USER_ID");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // The whole body is read line by line and joined without separators, which is harmless
            // for JSON.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            // A body that is not a JSON object throws here and falls through to the catch, giving
            // free mode.
            JsonObject jsonResponse = JsonParser.parseString(response.toString()).getAsJsonObject();

            // Prüfe, ob "status" vorhanden und "valid" ist (ohne Beachtung der Groß-/Kleinschreibung)
            if (jsonResponse.has("status") && jsonResponse.get("status") != null) {
                String status = jsonResponse.get("status").getAsString();
                // The comparison ignores case, so "VALID" also enables premium. Any other value,
                // or a missing field, leaves free mode.
                if ("valid".equalsIgnoreCase(status)) {
                    logger.info("API key is valid. Premium features activated.");
                    return true;
                } else if ("invalid".equalsIgnoreCase(status)) {
                    logger.info("API key is invalid. Running in Free mode with limited features.");
                } else {
                    logger.info("Unexpected API status: " + status + ". Running in Free mode with limited features.");
                }
            } else {
                logger.info("API response missing 'status' field. Running in Free mode with limited features.");
            }

            // Optional: Wenn "message" vorhanden, anzeigen
            if (jsonResponse.has("message") && jsonResponse.get("message") != null) {
                String message = jsonResponse.get("message").getAsString();
                logger.info("API Message: " + message);
            }

            return false;

        } catch (Exception e) {
            logger.info("Error while validating API key: " + e.getMessage() + ". Running in Free mode with limited features.");
            return false;
        }
    }

    private void loadBlacklist() {
        // Each list element is turned into a String with toString before the username comparison.
        this.blacklist = config.getNode("blacklist").getList(Object::toString);
        logger.info("Loaded blacklist: " + this.blacklist);
    }

    private String getTableName() {
        // Free mode always uses the default table and ignores database.tablename.
        if (!isPremium) {
            return DEFAULT_TABLE_NAME;
        }
        return config.getNode("database", "tablename").getString(DEFAULT_TABLE_NAME);
    }

    private void connectToDatabase() {
        String host = config.getNode("database", "ip").getString();
        String port = config.getNode("database", "port").getString();
        String database = config.getNode("database", "database").getString();

        String databaseURL = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=false&allowPublicKeyRetrieval=true";
        // If the config leaves them out, the literal strings "Username" and "Password" are sent as
        // credentials.
        String username = config.getNode("database", "username").getString("Username");
        String password = config.getNode("database", "password").getString("Password");

        try {
            // The driver is loaded explicitly. If it is absent, the error is logged and connection
            // stays unassigned.
            Class.forName("com.mysql.cj.jdbc.Driver");
            logger.info("Attempting to connect to database at " + databaseURL + " with user " + username);
            connection = DriverManager.getConnection(databaseURL, username, password);
            // TABELLE trotzdem für Free anlegen!
            checkAndCreateTable();
            logger.info("Connected to the database.");
        } catch (ClassNotFoundException e) {
            logger.error("MySQL Driver not found: " + e.getMessage());
        } catch (SQLException e) {
            logger.error("Error while connecting to the database: " + e.getMessage());
        }
    }

    private void sendServerSwitchToDatabase(String playerName, String serverName, Timestamp timestamp) {
        // Player and server names are bound as parameters; only the table name is concatenated
        // into the SQL.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + getTableName() + " (player_name, target_server, timestamp) VALUES (?, ?, ?)"
        )) {
            statement.setString(1, playerName);
            statement.setString(2, serverName);
            statement.setTimestamp(3, timestamp);
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error sending server switch to the database: " + e.getMessage());
        }
    }

    private void startAutoDeleteTimer() {
        // java.util.Timer runs its task on its own thread, outside the Velocity scheduler, every
        // 2000 ms after an initial 2000 ms delay.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try (PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM " + getTableName() + " WHERE TIMESTAMPDIFF(SECOND, timestamp, NOW()) > 2"
                )) {
                    statement.executeUpdate();
                } catch (SQLException e) {
                    logger.error("Error while deleting entries from the database: " + e.getMessage());
                }
            }
        }, 2000, 2000);
    }

    private void checkAndCreateTable() {
        try (Statement statement = connection.createStatement()) {
            // The composite primary key allows a player many rows, provided their timestamps
            // differ.
            String create = "CREATE TABLE IF NOT EXISTS " + getTableName() +
                    " (" +
                    "player_name VARCHAR(255) NOT NULL," +
                    "target_server VARCHAR(255) NOT NULL," +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "PRIMARY KEY (player_name, timestamp)" +
                    ")";
            // IF NOT EXISTS makes repeated startups harmless; an existing table with other columns
            // is left unchanged.
            statement.executeUpdate(create);
            logger.info("Table created or already exists.");
        } catch (SQLException e) {
            logger.error("Error creating/checking table: " + e.getMessage());
        }
    }

    private void checkForUpdates() {
        try {
            // This is the project slug used in the Modrinth API path.
            String modrinthId = "serverswitch";
            URL url = new URL("https://api.modrinth.com/v2/project/" + modrinthId + "/version");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "ServerSwitch/1.3");
            // Connect and read each time out after 5 seconds, so a stalled request ends the task
            // rather than hanging it.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int status = conn.getResponseCode();
            if (status != 200) {
                logger.warn("Failed to check for updates: HTTP " + status);
                return;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            JsonArray versions = JsonParser.parseString(response.toString()).getAsJsonArray();
            if (versions.size() == 0) {
                logger.info("No versions found on update server.");
                return;
            }
            // The first array element is taken as the latest release.
            JsonObject latestVersion = versions.get(0).getAsJsonObject();
            if (!latestVersion.has("version_number")) {
                logger.warn("Latest version info lacks 'version_number'.");
                return;
            }
            String latestVersionString = latestVersion.get("version_number").getAsString();
            String currentVersion = "1.3.1";
            // Versions are compared as exact strings, so any difference from "1.3.1" reports a new
            // version.
            if (!currentVersion.equals(latestVersionString)) {
                logger.info("A new version of ServerSwitch is available! Current: " + currentVersion + ", Latest: " + latestVersionString);
            } else {
                logger.info("You are using the latest version of ServerSwitch.");
            }
        } catch (Exception e) {
            logger.warn("Error checking for updates: " + e.getMessage());
        }
    }

    private void loadConfig() {
        try {
            File configFile = dataDirectory.resolve("velocityconfig.conf").toFile();
            File parentDir = configFile.getParentFile();
            // If the plugin directory cannot be created, loading stops and config keeps its
            // previous value.
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    logger.error("Could not create plugin directory: " + parentDir.getAbsolutePath());
                    return;
                }
            }
            // The bundled default is copied only when no file exists, so user edits are never
            // overwritten.
            if (!configFile.exists()) {
                try (InputStream in = getClass().getResourceAsStream("/velocityconfig.conf")) {
                    if (in == null) {
                        logger.error("Default velocityconfig.conf not found in resources!");
                        return;
                    }
                    try (OutputStream out = Files.newOutputStream(configFile.toPath())) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                } catch (IOException e) {
                    logger.error("Could not copy default config: " + e.getMessage());
                    return;
                }
            }
            // If this throws, the catch below only logs, so a reload with a broken file keeps the
            // earlier config; at startup config would remain null.
            config = HoconConfigurationLoader.builder().setPath(configFile.toPath()).build().load();
            if (config == null) {
                logger.error("Config loaded as null! Check your velocityconfig.conf syntax.");
            }
        } catch (IOException e) {
            logger.error("Could not load config: " + e.getMessage());
        }
    }
}
