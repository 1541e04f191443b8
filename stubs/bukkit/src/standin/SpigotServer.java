// Stand-in Spigot server: run `java -jar` in a server folder. It loads plugins/*.jar by their plugin.yml, enables
// them, then reads console lines: login <player>, quit <player>, op <player>, <command> [args], stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class SpigotServer implements Server, PluginManager, BukkitScheduler {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Plugin>> listeners = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            log(message);
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        System.setErr(System.out);
        SpigotServer server = new SpigotServer();
        Bukkit.setServer(server);
        server.loadPlugins(new File("plugins"));
        server.readConsole(new BufferedReader(new InputStreamReader(System.in)));
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                PluginDescriptionFile description;
                try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                    description = new PluginDescriptionFile(in);
                }
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
                plugin.init(this, description, new File(folder, description.getName()));
                plugins.put(description.getName(), plugin);
                description.getCommands().forEach((name, settings) -> {
                    PluginCommand command = new PluginCommand(name, plugin);
                    command.setUsage(settings == null ? null : (String) settings.get("usage"));
                    // Only each command's own name is registered; aliases from plugin.yml are
                    // ignored, whereas Spigot registers them and a plugin-prefixed form as well.
                    commands.put(name.toLowerCase(), command);
                });
            } catch (Exception e) {
                log("Could not load '" + jar + "': " + e);
            }
        }
        // Spigot orders plugins by depend and softdepend and calls onLoad first; this stub enables
        // them in the order the folder lists their jars and never calls onLoad.
        for (Plugin plugin : plugins.values()) {
            log("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            enabled.add(plugin);
            plugin.onEnable();
        }
        log("Done! For help, type \"help\"");
    }

    private void readConsole(BufferedReader in) throws Exception {
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "login" -> login(words[1]);
                    case "quit" -> quit(words[1]);
                    case "op" -> {
                        operators.add(words[1]);
                        log("Made " + words[1] + " a server operator");
                    }
                    default -> dispatchCommand(words);
                }
            } catch (RuntimeException e) {
                log("An internal error occurred: " + e);
            }
        }
        log("Stopping server");
        new ArrayList<>(enabled).forEach(this::disablePlugin);
        System.exit(0);
    }

    private void login(String name) {
        Player player = new OnlinePlayer(name);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            log(name + " was refused: " + login.getKickMessage());
            return;
        }
        online.put(name, player);
        PlayerJoinEvent join = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) log(join.getJoinMessage());
    }

    private void quit(String name) {
        Player player = online.remove(name);
        if (player == null) {
            log(name + " is not online");
            return;
        }
        PlayerQuitEvent quit = new PlayerQuitEvent(player, "§e" + name + " left the game");
        callEvent(quit);
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) log(quit.getQuitMessage());
    }

    private void dispatchCommand(String[] words) {
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A disabled plugin's command reads as unknown here; Spigot instead fails it with a
        // message that the plugin is disabled.
        if (command == null || !enabled.contains(command.getPlugin())) {
            log("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void callEvent(Object event) {
        // Only public handler methods are found, and they run in registration order; Bukkit also
        // finds non-public ones and orders calls by EventPriority, honoring ignoreCancelled.
        for (Map.Entry<Listener, Plugin> entry : new ArrayList<>(listeners)) {
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(entry.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    log("Could not pass event " + event.getClass().getSimpleName() + " to " + entry.getValue().getDescription().getName());
                    (e.getCause() == null ? e : e.getCause()).printStackTrace();
                }
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(Map.entry(listener, plugin));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        log("Disabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        plugin.onDisable();
        // Unlike Spigot, the plugin's scheduled tasks are not cancelled, so its timers keep
        // running after it is disabled.
        listeners.removeIf(entry -> entry.getValue() == plugin);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        executor.execute(logged(plugin, task));
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        executor.scheduleAtFixedRate(logged(plugin, task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() { };
    }

    private static Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log("Plugin " + plugin.getDescription().getName() + " generated an exception while executing task");
                e.printStackTrace();
            }
        };
    }

    private final class OnlinePlayer implements Player {
        private final String name;

        OnlinePlayer(String name) {
            this.name = name;
        }

        public void sendMessage(String message) {
            log("[" + name + "] " + message);
        }

        public String getName() {
            return name;
        }

        public boolean hasPermission(String permission) {
            // Any permission is granted to operators and refused to everyone else; Spigot also
            // applies each permission's default from plugin.yml, so a permission defaulting to
            // true is granted to all.
            return operators.contains(name);
        }
    }
}
