/*
 * Lets a player log in only when a MySQL row pairs their name with this server's configured name,
 * and then clears that player's rows. Enabling merges the default config, loads the blacklist,
 * opens the JDBC connection (disabling the plugin if that fails) and checks the API key once to
 * set premium mode. It then starts a ten-second reconnect timer and registers the listeners and
 * the reload command. Premium mode turns on the blacklist and a configurable table name. Free mode
 * counts allowed logins against a daily cap, reset by a once-a-minute date check. An optional
 * update check runs off the main thread and can download a new jar.
 */
package me.jaltarel.serverSwitchPro;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin implements Listener {
    /**
     * One connection shared by login handling and the reconnect timer; reconnectToDatabase
     * replaces it, so code must read the field each time instead of keeping a copy.
     */
    private Connection connection;
    /**
     * Runs the connection checker on its own thread, apart from the Bukkit scheduler; onDisable
     * cancels it.
     */
    private Timer timer;
    /**
     * Copied from config by loadBlacklist and replaced on reload; login handling reads it only in
     * premium mode, with case-sensitive matching on player names.
     */
    private List<String> blacklist;
    /**
     * Set once in onEnable after the database connects, so checkAndCreateTable on the first
     * connect still sees false and creates the default table.
     */
    private boolean isPremium = false;
    private final String DEFAULT_TABLE_NAME = "server_switches";
    /**
     * Atomic because login handling increments it while an async scheduler task resets it.
     */
    private final AtomicInteger dailyUsageCounter = new AtomicInteger(0);
    /**
     * Day the counter belongs to; the minute task compares it with today.
     */
    private LocalDate currentDate = LocalDate.now();
    /**
     * The free-mode kick text writes this number out as "10,000", so changing it means changing
     * that message too.
     */
    private final int FREE_VERSION_DAILY_LIMIT = 10000;

    @Override
    public void onEnable() {
        // Runs first so every later getConfig read sees keys merged from the bundled defaults.
        saveDefaultConfig();
        loadBlacklist();
        if (!connectToDatabase()) {
            getLogger().severe("Error while connecting to the database. Please check your config file. Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Makes a blocking HTTP request, so enabling waits for the key server to answer or fail.
        isPremium = validateApiKey(getConfig().getString("api.key"));
        // Started only after a connection exists, because the checker skips a null connection.
        startDatabaseConnectionChecker();
        getServer().getPluginManager().registerEvents(this, this);
        // Needs "serverswitch" to be declared in plugin.yml; otherwise getCommand returns null.
        getCommand("serverswitch").setExecutor(this);
        getLogger().info("\n" +
                "----------------------------------------------------\n" +
                "\n" +
                "ServerSwitch (Spigot/Paper Version) activated\n" +
                "Version: " + this.getDescription().getVersion() + "\n" +
                "Pro version: " + (isPremium ? "Yes" : "No") + "\n" +
                "Plugin developed by Alex Example\n" +
                (isPremium ? "Thank you for supporting the Project!\n" : "You are using the Free version with limited features.\n") +
                "\n" +
                "----------------------------------------------------\n" +
                "\n" +
                "THIS BETA VERSION CAN CONTAIN BUGS!");

        // The update check runs unless the key is explicitly false; a missing key counts as true.
        if (getConfig().getBoolean("settings.auto-update", true)){
            Bukkit.getScheduler().runTaskAsynchronously(this, this::checkForUpdates);
        }

        // 20 ticks make a second, so 20L * 60 is 1200 ticks: the first run comes after one minute
        // and then one runs every minute.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::checkAndResetDailyCounter,
                20L * 60, 20L * 60);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handles only the "reload" subcommand; returning false lets Bukkit show the command's
        // usage text.
        if (command.getName().equalsIgnoreCase("serverswitch") && args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            // The blacklist is a copy taken from config, so it must be reloaded after
            // reloadConfig. The premium flag and the database connection are left as they were.
            loadBlacklist();
            sender.sendMessage("§aServerSwitch config reloaded!");
            return true;
        }
        return false;
    }

    /**
     * Runs every minute on an async thread. For example, at 00:00:40 on a new day the dates
     * differ, so the counter goes back to 0 and currentDate moves forward.
     */
    private void checkAndResetDailyCounter() {
        LocalDate today = LocalDate.now();
        if (!today.equals(currentDate)) {
            dailyUsageCounter.set(0);
            currentDate = today;
            getLogger().info("Daily usage counter reset to 0");
        }
    }

    /**
     * Replaces JavaPlugin's version: it copies the bundled file only on first run, then adds any
     * missing keys and rewrites the file on every start, keeping values the user already set.
     */
    public void saveDefaultConfig() {
        File configFile = new File(getDataFolder() + "/config.yml");
        if (!configFile.exists()) saveResource("config.yml", false);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8));
        // Add any keys from the bundled config that are missing in the user's config
        Set<String> defaultKeys = defaultConfig.getKeys(true);
        // getKeys(true) gives full dotted paths, so nested keys are merged one by one. A missing
        // section is copied whole, which makes its child keys present.
        for (String key : defaultKeys) {
            if (!config.contains(key)) config.set(key, defaultConfig.get(key));
        }
        try {
            config.save(configFile);
        } catch (IOException e) {e.printStackTrace();}
    }

    @Override
    public void onDisable() {
        // The timer is cancelled before the connection closes, so it cannot reopen the connection
        // during shutdown.
        stopDatabaseConnectionChecker();
        disconnectFromDatabase();
    }

    /**
     * Checks run in order: blacklist (premium), then daily cap (free), then the database row. The
     * first two return early, so they skip the DELETE below. SQLException from the DELETE goes to
     * Bukkit's event executor.
     */
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) throws SQLException {
        String playerName = event.getPlayer().getName();
        // This server's own name as written in config; a row's target_server must match it
        // exactly.
        String targetServer = getConfig().getString("server.servername", "ServerName for TargetServer");
        if (isPremium && blacklist.contains(playerName)) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, getConfig().getString("messages.blacklisted"));
            getLogger().info("Blacklisted player " + playerName + " attempted to switch servers and was disconnected.");
            return;
        }
        // With the counter at 10000 the login is refused; only logins that pass the row check
        // increment it.
        if (!isPremium && dailyUsageCounter.get() >= FREE_VERSION_DAILY_LIMIT) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                    "§cFree version daily limit reached (10,000 switches). Please try again tomorrow or upgrade to Premium.");
            return;
        }
        if (!isServerSwitchAllowed(playerName, targetServer)) {
            String kickMessage = getConfig().getString("messages.kick", "Default kick message if not set in config.");
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage);
            // The name is substituted before colour translation, so '&' codes in the config
            // template become colour codes.
            String notificationMessage = ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages.staff_notification", "&c{player} attempted to join without going through the proxy!")
                    .replace("{player}", playerName));
            // The permission node is read from config, so reloading can change who gets staff
            // notices.
            Bukkit.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission(getConfig().getString("permissions.notify", "serverswitch.notify")))
                    .forEach(p -> p.sendMessage(notificationMessage));
        }else{
            if (!isPremium) {
                // Only allowed logins count toward the free cap, not refused ones.
                dailyUsageCounter.incrementAndGet();
            }
        }
        // Remove the player's switch entries so they cannot be reused
        String deleteQuery = "DELETE FROM " + getTableName() + " WHERE player_name=?";
        // Runs after an allowed or refused row check alike, so each entry works for one login
        // attempt only.
        try (PreparedStatement deleteStatement = connection.prepareStatement(deleteQuery)) {
            deleteStatement.setString(1, playerName);
            deleteStatement.executeUpdate();
        }
    }

    /**
     * Returns true only when the JSON status is "valid" in any letter case. Any other status, a
     * missing status, an I/O error or a parse error leaves free mode. A message field, if present,
     * is logged.
     */
    private boolean validateApiKey(String apiKey) {
        try {
            URL url = new URL("https://api.plugin-vendor.example/v1/get?key=" + apiKey + "&user_id=YOUR_USER_ID");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // HttpURLConnection throws IOException here for error status codes, which the catch
            // below turns into free mode.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            JsonObject json = JsonParser.parseString(response.toString()).getAsJsonObject();
            if (json.has("status") && json.get("status") != null) {
                String status = json.get("status").getAsString();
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
            if (json.has("message") && json.get("message") != null) {
                String message = json.get("message").getAsString();
                getLogger().info("API Message: " + message);
            }
        } catch (IOException e) {
            getLogger().info("Error while validating API key: " + e.getMessage() + ". Running in Free mode with limited features.");
        } catch (Exception e) {
            getLogger().info("Error parsing the API response: " + e.getMessage() + ". Running in Free mode with limited features.");
        }
        return false;
    }

    private boolean connectToDatabase() {
        // Host, port and database name come straight from config; a missing value is joined as the
        // text "null" and the connection then fails.
        String url = "jdbc:mysql://" + getConfig().getString("database.ip") + ":" + getConfig().getString("database.port") + "/" + getConfig().getString("database.database") + "?useSSL=false&allowPublicKeyRetrieval=true";
        String user = getConfig().getString("database.username", "user");
        String password = getConfig().getString("database.password", "password");
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(url, user, password);
            // checkAndCreateTable handles its own SQLException, so this returns true even when
            // creating the table failed.
            checkAndCreateTable();
            return true;
        } catch (Exception e) {
            getLogger().severe("Error while connecting to the database: " + e.getMessage());
            return false;
        }
    }

    private void disconnectFromDatabase() {
        try {
            // Allows a null or already closed connection, so onDisable works after a failed
            // enable.
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {e.printStackTrace();}
    }

    /**
     * Any matching row allows the switch; an SQL error returns false, which makes the login be
     * refused. The ResultSet closes together with its statement.
     */
    private boolean isServerSwitchAllowed(String playerName, String targetServer) {
        String query = "SELECT * FROM " + getTableName() + " WHERE player_name = ? AND target_server = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, playerName);
            statement.setString(2, targetServer);
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next();
        } catch (SQLException e) {e.printStackTrace(); return false;}
    }

    // Periodically checks the database connection and reconnects if it was lost
    private void startDatabaseConnectionChecker() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // isValid waits up to five seconds, so each tick can block the timer thread
                    // for that long.
                    if (connection != null && (connection.isClosed() || !connection.isValid(5))) reconnectToDatabase();
                } catch (SQLException e) {e.printStackTrace();}
            }
        }, 10_000, 10_000);
    }

    private void stopDatabaseConnectionChecker() {
        if (timer != null) timer.cancel();
    }

    /**
     * If connecting fails, DriverManager throws before the field is set, so the field keeps the
     * closed connection and the next tick sees isClosed and tries again.
     */
    private void reconnectToDatabase() {disconnectFromDatabase(); connectToDatabase();}

    private String getTableName() {
        // Free mode always uses the default table, whatever the config holds.
        if(!isPremium) return DEFAULT_TABLE_NAME;
        return getConfig().getString("database.tablename", DEFAULT_TABLE_NAME);
    }

    private void checkAndCreateTable() {
        String tablename = getTableName();
        try (Statement statement = connection.createStatement()) {
            // The key is (player_name, timestamp), so one player can have several rows; the login
            // DELETE removes all of them.
            String createTableSQL = "CREATE TABLE IF NOT EXISTS " + tablename + " (" +
                    "player_name VARCHAR(255) NOT NULL," +
                    "target_server VARCHAR(255) NOT NULL," +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "PRIMARY KEY (player_name, timestamp)" +
                    ")";
            statement.executeUpdate(createTableSQL);
            getLogger().info("SSS: TABLE CREATED/EXISTED: " + tablename);
        } catch (SQLException e) {
            getLogger().severe("ERROR WHILE CHECKING/CREATING TABLE: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Settings are read as strings and compared with "true", so only that exact lowercase text
        // turns them on.
        String custom = getConfig().getString("settings.Custom-join-leaveMessages", "false");
        String disable = getConfig().getString("settings.Disable-join-leaveMessages", "false");
        String message = getConfig().getString("messages.joinMessage", "§e{player} joined").replace("{player}", event.getPlayer().getName());
        if ("true".equals(custom)) {event.setJoinMessage(message);}
        // Applied after the custom message, so when both settings are true the message is cleared.
        if ("true".equals(disable)) {event.setJoinMessage("");}
    }

    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        String custom = getConfig().getString("settings.Custom-join-leaveMessages", "false");
        String disable = getConfig().getString("settings.Disable-join-leaveMessages", "false");
        String message = getConfig().getString("messages.leaveMessage", "§e{player} left the server").replace("{player}", event.getPlayer().getName());
        if("true".equals(custom)) {event.setQuitMessage(message);}
        // Same order as on join: disabling wins over a custom leave message.
        if("true".equals(disable)) {event.setQuitMessage("");}
    }

    private void loadBlacklist() {
        // Bukkit's getStringList returns an empty list when the key is missing, so the field is
        // never null once this has run.
        blacklist = getConfig().getStringList("blacklist");
        getLogger().info("Loaded blacklist: " + blacklist.toString());
    }

    /**
     * Runs on an async thread with 5-second connect and read timeouts. Any status other than 200
     * ends the check without downloading.
     */
    private void checkForUpdates() {
        try {
            URL url = new URL("https://api.modrinth.com/v2/project/serverswitch/version");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "ServerSwitch/" + this.getDescription().getVersion());
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                getLogger().warning("Failed to check for updates: HTTP " + responseCode);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
            reader.close();
            JsonElement rootElement = JsonParser.parseString(responseBuilder.toString());
            if (!rootElement.isJsonArray()) {
                getLogger().warning("Unexpected JSON response format while checking updates.");
                return;
            }
            JsonArray versions = rootElement.getAsJsonArray();
            if (versions.size() == 0){
                getLogger().info("No versions found on update server.");
                return;
            }
            // The first array element is taken as the latest version.
            JsonObject latestVersion = versions.get(0).getAsJsonObject();
            if (!latestVersion.has("version_number")) {
                getLogger().warning("Latest version info lacks 'version_number'.");
                return;
            }
            String latestVersionNumber = latestVersion.get("version_number").getAsString();
            String currentVersion = this.getDescription().getVersion();
            // Plain string inequality: any difference, even an older version on the server, counts
            // as an update and starts a download.
            if (!currentVersion.equals(latestVersionNumber)) {
                getLogger().info("A new version of ServerSwitch is available! Current: " + currentVersion + ", Latest: " + latestVersionNumber);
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
            // Writes into the "update" folder next to the plugin data folder, which is the folder
            // Bukkit checks for replacement jars when the server restarts.
            File updateDir = new File(getDataFolder().getParentFile(), "update");
            if (!updateDir.exists()) {
                if (!updateDir.mkdir()){
                    getLogger().warning("Could not create update directory.");
                    return;
                }
            }
            JsonArray files = latestVersion.getAsJsonArray("files");
            if (files.size() == 0) {
                getLogger().warning("No files found in version info.");
                return;
            }
            // Only the first file entry of the version is downloaded.
            JsonObject fileInfo = files.get(0).getAsJsonObject();
            if (!fileInfo.has("url") || !fileInfo.has("filename")) {
                getLogger().warning("File info missing 'url' or 'filename'.");
                return;
            }
            String downloadUrl = fileInfo.get("url").getAsString();
            String fileName = fileInfo.get("filename").getAsString();
            File targetFile = new File(updateDir, fileName);
            File canonicalTarget = targetFile.getCanonicalFile();
            // The file must resolve directly inside the update folder. A name like "../x.jar"
            // resolves its parent to the plugins folder, which does not match, so the download is
            // skipped.
            if (!updateDir.getCanonicalFile().equals(canonicalTarget.getParentFile())) {
                getLogger().warning("Invalid file name in version info: " + fileName);
                return;
            }
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "ServerSwitch/" + this.getDescription().getVersion());
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Overwrites any file of the same name; try-with-resources closes both streams even
            // when copying fails partway.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(targetFile)) {
                // Copies in 4096-byte chunks, writing only the bytesRead filled by each read until
                // read returns -1.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            getLogger().info("Downloaded new version to: " + targetFile.getAbsolutePath());
            getLogger().info("Please restart your server to apply the update.");
        } catch (IOException e) {
            getLogger().warning("Error downloading update: " + e.getMessage());
        }
    }

}
