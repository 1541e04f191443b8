// Stand-in Velocity proxy: run `java -jar` in a proxy folder. It reads velocity-plugin.json from plugins/*.jar,
// creates each main class with Guice, posts ProxyInitializeEvent, then reads console lines:
// connect <player> <server>, <command> [args], stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Velocity, one object acts as proxy, command manager and scheduler, and players exist only
 * as objects made from console lines.
 */
public final class VelocityProxy implements ProxyServer, CommandManager, Scheduler {
    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            log(text(message));
        }
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        VelocityProxy proxy = new VelocityProxy();
        proxy.loadPlugins(new File("plugins"));
        proxy.post(new ProxyInitializeEvent());
        proxy.readConsole(new BufferedReader(new InputStreamReader(System.in)));
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static String text(Component component) {
        return ((TextComponent) component).content();
    }

    /**
     * Jars load in the order listFiles gives, with none of Velocity's dependency sorting.
     */
    private void loadPlugins(File folder) throws Exception {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            JsonObject description;
            try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
                if (in == null) continue;
                description = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String id = description.get("id").getAsString();
            Class<?> main = loader.loadClass(description.get("main").getAsString());
            plugins.add(Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.toPath().resolve(id));
            }).getInstance(main));
            log("Loaded plugin " + id);
        }
    }

    private void post(Object event) {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(plugin, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    log("Couldn't pass " + event.getClass().getSimpleName() + " to " + plugin.getClass().getName());
                    (e.getCause() == null ? e : e.getCause()).printStackTrace(System.out);
                }
            }
        }
    }

    private void readConsole(BufferedReader in) throws Exception {
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("connect")) connect(words[1], words[2]);
                else if (!words[0].isEmpty()) dispatch(words);
            } catch (RuntimeException e) {
                log("An internal error occurred: " + e);
            }
        }
        // Shutdown posts no ProxyShutdownEvent, which Velocity gives plugins before stopping.
        log("Shutting down the proxy...");
        System.exit(0);
    }

    private void connect(String name, String server) {
        Player player = new Player() {
            public String getUsername() {
                return name;
            }

            public void disconnect(Component reason) {
                log(name + " was disconnected: " + text(reason));
            }
        };
        ServerInfo info = new ServerInfo(server);
        log(name + " connected to " + server);
        // Only ServerConnectedEvent is posted, while Velocity fires login and pre-connect events
        // before it.
        post(new ServerConnectedEvent(player, () -> info));
    }

    private void dispatch(String[] words) {
        // Only SimpleCommand registrations run here, while Velocity also executes RawCommand and
        // BrigadierCommand ones.
        if (!(commands.get(words[0].toLowerCase()) instanceof SimpleCommand command)) {
            log("Unknown command");
            return;
        }
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        command.execute(new SimpleCommand.Invocation() {
            public CommandSource source() {
                return console;
            }

            public String[] arguments() {
                return arguments;
            }
        });
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public void register(String alias, Command command, String... otherAliases) {
        commands.put(alias.toLowerCase(), command);
        for (String other : otherAliases) commands.put(other.toLowerCase(), command);
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long period;

            public TaskBuilder repeat(long time, TimeUnit unit) {
                period = unit.toMillis(time);
                return this;
            }

            public ScheduledTask schedule() {
                if (period > 0) executor.scheduleAtFixedRate(runnable, 0, period, TimeUnit.MILLISECONDS);
                else executor.execute(runnable);
                return new ScheduledTask() { };
            }
        };
    }
}
