// Stand-in BungeeCord proxy: run `java -jar` in a proxy folder. bungeecord-api's own PluginManager loads
// plugins/*.jar by their bungee.yml and enables them; then the console lines connect <player> <server>,
// <command> [args] and stop are read. Members of the proxy that nothing here uses throw.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Scheduler scheduler = new Scheduler();
    /**
     * Proxy passes equals and hashCode to this handler as well, so they throw and the console
     * cannot be compared or used as a map key, unlike BungeeCord's console.
     */
    private final CommandSender console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{CommandSender.class}, (self, method, args) -> switch (method.getName()) {
                case "getName", "toString" -> "CONSOLE";
                case "hasPermission" -> true;
                case "sendMessage" -> {
                    log(String.valueOf(args[0]));
                    yield null;
                }
                default -> throw new UnsupportedOperationException(method.getName());
            });

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        System.setErr(System.out);
        BungeeProxy proxy = new BungeeProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("connect")) proxy.connect(words[1], words[2]);
                else if (!words[0].isEmpty() && !proxy.pluginManager.dispatchCommand(proxy.console, line.trim())) {
                    log("Command not found");
                }
            } catch (RuntimeException e) {
                log("An internal error occurred: " + e);
            }
        }
        proxy.stop();
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private void connect(String name, String server) {
        // Every other call throws here too, equals and hashCode included, so this player cannot go
        // into a HashMap or HashSet and getUniqueId fails, unlike a real ProxiedPlayer.
        ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProxiedPlayer.class}, (self, method, args) -> switch (method.getName()) {
                    case "getName", "toString" -> name;
                    case "disconnect" -> {
                        log(name + " was disconnected: " + args[0]);
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        ServerInfo target = (ServerInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServerInfo.class}, (self, method, args) -> switch (method.getName()) {
                    case "getName", "toString" -> server;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target));
        if (!event.isCancelled()) log(name + " connected to " + event.getTarget().getName());
    }

    @Override
    public String getName() {
        return "BungeeCord stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public void stop() {
        log("Closing pending connections");
        // BungeeCord catches and logs an exception from each onDisable and goes on; here one
        // throwing plugin stops the loop before the rest are disabled and before System.exit.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            scheduler.cancel(plugin);
        }
        System.exit(0);
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored; BungeeCord kicks connected players with it.
        stop();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyConfig.class},
                (self, method, args) -> switch (method.getName()) {
                    case "isLogCommands" -> true;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    /** Runs the plugins' tasks on threads. */
    private static final class Scheduler implements TaskScheduler {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

        @Override
        public void cancel(int id) {
            Task task = tasks.remove(id);
            if (task != null) task.future.cancel(false);
        }

        @Override
        public void cancel(ScheduledTask task) {
            cancel(task.getId());
        }

        @Override
        public int cancel(Plugin plugin) {
            List<Task> owned = tasks.values().stream().filter(task -> task.owner == plugin).toList();
            owned.forEach(this::cancel);
            return owned.size();
        }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task scheduled = new Task(ids.incrementAndGet(), owner, task);
            // The raw task goes to the executor, so an exception is never logged and a repeating
            // task silently stops; BungeeCord logs it and keeps repeating.
            scheduled.future = period > 0
                    ? executor.scheduleAtFixedRate(task, delay, period, unit)
                    : executor.schedule(task, delay, unit);
            // A one-shot task stays in this map after it ends, so cancel(plugin) counts it too;
            // BungeeCord drops a task once it finishes.
            tasks.put(scheduled.id, scheduled);
            return scheduled;
        }

        @Override
        public Unsafe unsafe() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Task implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private Future<?> future;

        Task(int id, Plugin owner, Runnable task) {
            this.id = id;
            this.owner = owner;
            this.task = task;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            // Only the future is cancelled and the entry stays in the scheduler's map, whereas
            // BungeeCord's cancel also removes the task from its scheduler.
            future.cancel(false);
        }
    }
}
