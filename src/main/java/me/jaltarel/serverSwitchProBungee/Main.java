/*
 * Logs every server connection a player makes on a BungeeCord proxy into a MySQL table and deletes
 * old rows on a timer. On enable it loads the YAML config and checks a license key over HTTP to
 * set the premium flag. It then opens one JDBC connection, which the async insert tasks and the
 * delete timer both use, and registers a reload command and the connect listener. The premium flag
 * is read in many places: in premium mode the blacklist and a configurable table name apply, and
 * in free mode a daily cap of logged switches applies, cleared by a once-a-minute date check. An
 * optional async task asks Modrinth for newer releases and downloads the first listed file.
 */
package me.jaltarel.serverSwitchProBungee;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

/**
 * The plugin registers itself as its own event listener, so onServerSwitch reads the plugin's
 * fields directly.
 */
public final class Main extends Plugin implements Listener {

    /**
     * Opened once in connectToDatabase and shared by the async insert tasks and the Timer thread;
     * it stays null if getConnection throws.
     */
    private Connection connection;  // Database connection
    private Timer timer;  // Timer for auto-deleting entries
    /**
     * Replaced on each successful loadConfig; if loading throws, the previous Configuration is
     * kept, which is null on first start.
     */
    private Configuration config;
    /**
     * Read from the config's blacklist key at enable and on reload, and checked only in premium
     * mode.
     */
    private List<String> blacklist;  // Blacklist of player names
    /**
     * Set once in onEnable; the reload command does not call validateApiKey again, so a changed
     * api.key only takes effect after a restart.
     */
    private boolean isPremium = false; // Indicator for Premium status (Pro version)
    /**
     * Used whenever the plugin is not premium, and as the fallback when database.tablename is
     * absent.
     */
    private final String DEFAULT_TABLE_NAME = "server_switches";  // Standard table name for the Free version

    /**
     * Atomic because connect events increment it while the scheduler thread resets it.
     */
    private final AtomicInteger dailyUsageCounter = new AtomicInteger(0);  // Daily usage counter
    /**
     * Day the counter belongs to, compared with the system's local date once a minute.
     */
    private LocalDate currentDate = LocalDate.now();  // Current date to track the day
    /**
     * Compared with >=, so switches 1 through 10,000 are logged and the 10,001st of the day is
     * refused.
     */
    private final int FREE_VERSION_DAILY_LIMIT = 10000;  // Daily limit for the Free version

    @Override
    public void onEnable() {
        // Must come first: the API key, database settings, table name and blacklist used below are
        // all read from this config.
        loadConfig();

        // Register the reload command
        this.getProxy().getPluginManager().registerCommand(this, new Command("serverswitch") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                // Only the reload argument does anything; any other argument, or none, gets no
                // reply.
                if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                    loadConfig();
                    // Runs after loadConfig because it reads the list from the newly loaded
                    // Configuration.
                    loadBlacklist();
                    sender.sendMessage("§aServerSwitch config reloaded!");
                }
            }
        });

        // Must run before connectToDatabase, since getTableName picks the table from isPremium;
        // any failure in the HTTP check leaves free mode on.
        isPremium = validateApiKey(getConfig().getString("api.key"));  // Validate API key

        connectToDatabase();  // Connect to the database
        // The first delete runs only after one full interval, by which time the connection attempt
        // above has finished.
        startAutoDeleteTimer();  // Start the auto-delete timer
        loadBlacklist();  // Load the blacklist

        // Registered last, so no switch is handled before the connection, timer and blacklist
        // exist.
        getProxy().getPluginManager().registerListener(this, this);  // Register listener

        // Activation and Plugin info
        getLogger().info("\n" +
                "----------------------------------------------------\n" +
                "\n" +
                "ServerSwitch (Bungeecord Version) activated\n" +
                "Version: " + getDescription().getVersion() + "\n" +
                "Pro version: " + (isPremium ? "Yes" : "No") + "\n" +
                "Plugin developed by Jane Doe\n" +
                (isPremium ? "Thank you for supporting the Project!\n" : "You are using the Free version with limited features.\n") +
                "\n" +
                "----------------------------------------------------\n" +
                "\n" +
                "THIS BETA VERSION CAN CONTAIN BUGS!");

        // Check every minute whether the day has changed and the daily usage counter must be reset
        getProxy().getScheduler().schedule(this, this::checkAndResetDailyCounter, 60, 60, TimeUnit.SECONDS);

        // Defaults to true when the key is missing; it runs async because both the lookup and the
        // download block on the network.
        if (getConfig().getBoolean("settings.auto-update", true)) {
            getProxy().getScheduler().runAsync(this, this::checkForUpdates);
        }
    }

    // Daily usage counter reset (checked every minute)
    private void checkAndResetDailyCounter() {
        // If the proxy runs past midnight, the first check after it sees a new date, so the reset
        // can lag up to a minute behind the date change.
        LocalDate today = LocalDate.now();

        if (!today.equals(currentDate)) {
            dailyUsageCounter.set(0);  // Reset the counter
            currentDate = today;  // Update the date
            getLogger().info("Daily usage counter reset to 0");
        }
    }

    @Override
    public void onDisable() {
        disconnectFromDatabase();  // Close the database connection
        // Null only if onEnable never reached startAutoDeleteTimer.
        if (timer != null) {
            timer.cancel();  // Stop the timer
        }
    }

    /**
     * Fires on every ServerConnectEvent, which BungeeCord also raises for a player's first
     * connection after login, not only for moves between servers.
     */
    @EventHandler
    public void onServerSwitch(ServerConnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        String playerName = player.getName();
        // Names are copied to strings here so the async task below captures plain values rather
        // than the player object.
        String targetServer = event.getTarget().getName();

        // Check blacklist (only for Premium users)
        if (isPremium && blacklist.contains(playerName)) {
            // Matching uses List.contains, so it is an exact, case-sensitive name match; the
            // message falls back to fixed text when messages.blacklisted is absent.
            player.disconnect(getConfig().getString("messages.blacklisted", "You are blacklisted and cannot join this server."));
            getLogger().info("Blacklisted player " + playerName + " attempted to switch servers and was disconnected.");
            return;
        }

        // Check daily usage limit (only for Free version)
        if (!isPremium) {
            // Refused switches are not counted, so the counter stays at the limit until the next
            // daily reset.
            if (dailyUsageCounter.get() >= FREE_VERSION_DAILY_LIMIT) {
                player.disconnect("§cFree version daily limit reached (10,000 switches). Please try again tomorrow or upgrade to Premium.");
                getLogger().info("Free version daily limit reached. Player " + playerName + " was disconnected.");
                return;
            }
            // Counted before the database write, so a failed insert still uses up one of the day's
            // switches.
            dailyUsageCounter.incrementAndGet();  // Increase the counter for each switch
        }

        // Taken now, on the event thread, so the stored time is the moment of the switch rather
        // than when the async insert runs.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        // Send data to the database asynchronously
        getProxy().getScheduler().runAsync(this, () -> {
            // A failure is logged twice: once with the SQL message inside
            // sendServerSwitchToDatabase, and again here with the player name.
            boolean success = sendServerSwitchToDatabase(playerName, targetServer, timestamp);
            if (!success) {
                getLogger().severe("Failed to log server switch for player: " + playerName);
            }
        });
    }

    /**
     * Returns true only when the JSON body has a status of valid, in any letter case. An invalid
     * or unexpected status, a missing field, an HTTP error status (getInputStream then throws
     * IOException) or unparsable JSON all end at the final return false.
     */
    private boolean validateApiKey(String apiKey) {
        try {
            URL url = new URL("https://api.serverswitch-license.example/v1/get?key=" + apiKey + "&user_id=YOUR_USER_ID");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // Lines are joined without separators, which is enough for JSON parsing.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            JsonObject jsonResponse = JsonParser.parseString(response.toString()).getAsJsonObject();

            // A JSON null status arrives as a JsonNull object rather than Java null, so
            // getAsString throws and the generic catch reports it as a parse error.
            if (jsonResponse.has("status") && jsonResponse.get("status") != null) {
                String status = jsonResponse.get("status").getAsString();

                if ("valid".equalsIgnoreCase(status)) {
                    getLogger().info("API key is valid. Premium features activated.");
                    return true;
                } else if ("invalid".equalsIgnoreCase(status)) {
                    getLogger().info("API key is invalid. Running in Free mode with limited features.");
                } else {
                    getLogger().info("Unexpected API status: " + status + ". Running in Free mode with limited features.");
                }
            } else {
                getLogger().info("API response missing 'status' field. Running in Free mode with limited features.");
            }

            // Reached only when the key was not valid, because the valid branch returns early.
            if (jsonResponse.has("message") && jsonResponse.get("message") != null) {
                String message = jsonResponse.get("message").getAsString();
                getLogger().info("API Message: " + message);
            }

        } catch (IOException e) {
            getLogger().info("Error while validating API key: " + e.getMessage() + ". Running in Free mode with limited features.");
        } catch (Exception e) {
            getLogger().info("Error parsing the API response: " + e.getMessage() + ". Running in Free mode with limited features.");
        }
        return false;
    }


    private void connectToDatabase() {
        // Built as host:port/database from the config's database section, followed by fixed driver
        // options; the port is read as a string.
        String jdbcUrl = "jdbc:mysql://" + getConfig().getString("database.ip") + ":" + getConfig().getString("database.port") + "/" + getConfig().getString("database.database") + "?useSSL=false&allowPublicKeyRetrieval=true";
        String user = getConfig().getString("database.username");
        String password = getConfig().getString("database.password");

        try {
            // Loads the MySQL Connector/J driver class explicitly; if the driver is absent this
            // throws and connection stays null.
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(jdbcUrl, user, password);
            // The table is created right after connecting, under the name chosen by the premium
            // flag.
            checkAndCreateTable();
            getLogger().info("Connected to the database.");
        } catch (Exception e) {
            getLogger().severe("Error while connecting to the database: " + e.getMessage());
        }
    }

    private void disconnectFromDatabase() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                getLogger().info("Database connection closed.");
            }
        } catch (SQLException e) {
            getLogger().severe("Error while disconnecting from the database: " + e.getMessage());
        }
    }

    /**
     * Free mode always uses the default name and ignores database.tablename; premium mode reads
     * that key and falls back to the same default.
     */
    private String getTableName() {
        if (!isPremium) {
            return DEFAULT_TABLE_NAME;
        }
        return getConfig().getString("database.tablename", DEFAULT_TABLE_NAME);
    }

    private boolean sendServerSwitchToDatabase(String playerName, String targetServer, Timestamp timestamp) {
        String tableName = getTableName();
        // The table name is concatenated because JDBC placeholders bind only values, not
        // identifiers; the three values are bound below.
        String sql = "INSERT INTO " + tableName + " (player_name, target_server, timestamp) VALUES (?, ?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            pstmt.setString(2, targetServer);
            pstmt.setTimestamp(3, timestamp);

            // A single-row insert reports 1, so any count of 0 is treated as a failed write.
            int rowsAffected = pstmt.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            getLogger().severe("Error sending server switch to the database: " + e.getMessage());
            return false;
        }
    }

    private void startAutoDeleteTimer() {
        timer = new Timer();
        // The config value is in seconds and is converted to milliseconds: the default 60 gives
        // 60000. A non-numeric value throws NumberFormatException out of onEnable.
        long deleteInterval = Long.parseLong(getConfig().getString("settings.deleteentrytime", "60")) * 1000L;
        // The first run waits one deleteInterval, then repeats every 2000 ms on the Timer's own
        // thread, outside the proxy scheduler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Rows whose timestamp is more than the configured number of seconds before the
                // database's NOW() are deleted; the table name is read again on each run.
                String sql = "DELETE FROM " + getTableName() + " WHERE TIMESTAMPDIFF(SECOND, timestamp, NOW()) > ?";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    // Converted back to seconds for TIMESTAMPDIFF(SECOND, ...): 60000 ms binds as
                    // 60.
                    pstmt.setLong(1, deleteInterval / 1000);
                    pstmt.executeUpdate();
                } catch (SQLException e) {
                    getLogger().severe("Error while deleting entries from the database: " + e.getMessage());
                }
            }
        }, deleteInterval, 2000);
    }

    private void loadConfig() {
        // mkdir creates only the last folder level, so the parent plugins folder must already
        // exist.
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File configFile = new File(getDataFolder(), "bungeeconfig.yml");

        // The default config is copied from the jar only when the file is missing, so user edits
        // survive restarts and reloads.
        if (!configFile.exists()) {
            try (InputStream in = this.getResourceAsStream("bungeeconfig.yml");
                 OutputStream out = new FileOutputStream(configFile)) {
                ByteStreams.copy(in, out);
            } catch (IOException e) {
                getLogger().severe("Cannot create config file: " + e.getMessage());
            }
        }

        ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            // On failure config keeps its previous value, so a broken file during a reload leaves
            // the old settings in effect.
            config = provider.load(configFile);
        } catch (IOException e) {
            getLogger().severe("Error while loading the config file: " + e.getMessage());
        }
    }

    /**
     * Returns null until the first successful load.
     */
    public Configuration getConfig() {
        return config;
    }

    private void loadBlacklist() {
        // Replaces the whole list, so names removed from the config stop matching after a reload.
        blacklist = getConfig().getStringList("blacklist");
        getLogger().info("Loaded blacklist: " + blacklist.toString());
    }

    private void checkAndCreateTable() {
        String tableName = getTableName();
        // The composite key allows many rows per player but only one per player per stored
        // timestamp. IF NOT EXISTS makes this a no-op on restart, so an existing table with a
        // different layout is left as it is.
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "player_name VARCHAR(255) NOT NULL," +
                "target_server VARCHAR(255) NOT NULL," +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                "PRIMARY KEY (player_name, timestamp)" +
                ")";
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(sql);
            getLogger().info("Table checked/created successfully: " + tableName);
        } catch (SQLException e) {
            getLogger().severe("Error while checking/creating table: " + e.getMessage());
        }
    }

    /**
     * Runs on a scheduler thread; each failure path only logs a warning and returns.
     */
    private void checkForUpdates() {
        try {
            URL url = new URL("https://api.modrinth.com/v2/project/serverswitch/version");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "ServerSwitch/" + getDescription().getVersion());
            // Five-second connect and read timeouts limit how long this task can hang.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // Any status other than 200 stops here, before the body is read.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                getLogger().warning("Failed to check for updates: HTTP " + responseCode);
                return;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            JsonElement element = JsonParser.parseString(response.toString());
            if (!element.isJsonArray()) {
                getLogger().warning("Unexpected JSON response format while checking updates.");
                return;
            }

            JsonArray versions = element.getAsJsonArray();
            if (versions.size() == 0) {
                getLogger().info("No versions found on update server.");
                return;
            }

            // Element 0 is taken as the latest, which relies on the order in which the server
            // lists versions.
            JsonObject latestVersion = versions.get(0).getAsJsonObject();
            if (!latestVersion.has("version_number")) {
                getLogger().warning("Latest version info lacks 'version_number'.");
                return;
            }

            String latestVersionNumber = latestVersion.get("version_number").getAsString();
            String currentVersionNumber = getDescription().getVersion();

            // This is plain string inequality, not version ordering: a local build newer than the
            // listed one, such as 2.1 against 2.0, still counts as an update.
            if (!currentVersionNumber.equals(latestVersionNumber)) {
                getLogger().info("A new version of ServerSwitch is available! Current: " + currentVersionNumber + ", Latest: " + latestVersionNumber);

                // A files array must be present before a download is tried; otherwise only a
                // manual-update notice is logged.
                if (latestVersion.has("files") && latestVersion.get("files").isJsonArray()) {
                    downloadLatestVersion(latestVersion);
                } else {
                    getLogger().info("Update available but automatic download failed. Please update manually from Modrinth.");
                }
            } else {
                getLogger().info("You are using the latest version of ServerSwitch.");
            }
        } catch (IOException e) {
            getLogger().warning("Error checking for updates: " + e.getMessage());
        }
    }

    private void downloadLatestVersion(JsonObject latestVersion) {
        try {
            // Creates updates beside the plugin's data folder, inside that folder's parent, not
            // inside the data folder itself.
            File updateFolder = new File(getDataFolder().getParentFile(), "updates");
            if (!updateFolder.exists() && !updateFolder.mkdir()) {
                getLogger().warning("Could not create updates directory.");
                return;
            }

            JsonArray filesArray = latestVersion.getAsJsonArray("files");
            if (filesArray.size() == 0) {
                getLogger().warning("No files found in version info.");
                return;
            }

            // Only the first file listed for the version is fetched.
            JsonObject fileObject = filesArray.get(0).getAsJsonObject();
            if (!fileObject.has("url") || !fileObject.has("filename")) {
                getLogger().warning("File info missing 'url' or 'filename'.");
                return;
            }

            String downloadUrl = fileObject.get("url").getAsString();
            String fileName = fileObject.get("filename").getAsString();

            // Keep only the last path element so the file stays inside the updates folder
            File downloadedFile = new File(updateFolder, new File(fileName).getName());

            // The download URL is used as given in the response, while the local file name is
            // reduced to its last path element above.
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "ServerSwitch/" + getDescription().getVersion());
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // Streams the body in 4 KB chunks; FileOutputStream overwrites any existing file of
            // the same name.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(downloadedFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }

            getLogger().info("Downloaded new version to: " + downloadedFile.getAbsolutePath());
            // The jar is only saved to the updates folder; nothing here installs it or replaces
            // the running plugin.
            getLogger().info("Please restart your server to apply the update.");
        } catch (IOException e) {
            getLogger().warning("Error downloading update: " + e.getMessage());
        }
    }
}
