/*
 * Stand-in for a Bukkit/Paper server (not the real one), the host's part only: loads <folder>/plugins/*.jar,
 * ticks 20 times a second, runs console commands from standard input until "stop" or its end.
 * Settings: -Dstandin.name (default Paper), -Dstandin.minecraft-version (default 1.21.4).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements BukkitScheduler, PluginManager {
    private static final Logger LOG = Logger.getLogger("Server");

    public final String name;
    public final String minecraftVersion;
    /** The console: it holds every permission and hands each message it is sent on. */
    public final CommandSender console;
    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Thread main = new Thread(this::tick, "Server thread");
    private volatile boolean running = true;
    private long ticks;

    public StandInServer(File folder, String name, String minecraftVersion, Consumer<String> consoleOutput) {
        this.folder = folder;
        this.name = name;
        this.minecraftVersion = minecraftVersion;
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                consoleOutput.accept(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."),
            System.getProperty("standin.name", "Paper"), System.getProperty("standin.minecraft-version", "1.21.4"),
            message -> System.out.println(message.replaceAll("§[0-9a-fk-or]", "")));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String command = line;
            server.runTask(null, () -> server.dispatch(command));
        }
        server.stop();
    }

    /** Loads and enables every plugin in plugins/, then starts the main thread. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        File[] jars = new File(folder, "plugins").listFiles((dir, file) -> file.endsWith(".jar"));
        // Plugins load and enable in file-name order here, where Bukkit orders them by the depend,
        // softdepend and loadbefore entries of their plugin.yml.
        Arrays.sort(jars);
        for (File jar : jars) {
            PluginDescriptionFile description;
            boolean code;
            try (JarFile file = new JarFile(jar)) {
                description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
                String mainClass = description.getMain();
                code = mainClass != null && file.getEntry(mainClass.replace('.', '/') + ".class") != null;
            }
            // A jar holding only a plugin.yml stands for another installed plugin.
            JavaPlugin plugin = !code ? new JavaPlugin() { }
                : (JavaPlugin) new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())
                    .loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(description, jar, new File(jar.getParentFile(), description.getName()));
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            LOG.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            // An exception from onEnable leaves start here, where Bukkit's loader catches it, logs
            // it and goes on with the other plugins.
            plugin.setEnabled(true);
        }
        main.start();
    }

    /** Runs a console command line, such as "updater check", as the console. */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            // Only an exact, case-sensitive match on a command name is found here, with no
            // aliases, whereas Bukkit's command map lowercases the label and also checks aliases.
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        console.sendMessage("Unknown command: " + words[0]);
    }

    /** Runs the commands and tasks already due, stops the main thread and disables the plugins. */
    public void stop() throws InterruptedException {
        runTask(null, () -> running = false);
        main.join();
        for (JavaPlugin plugin : plugins) {
            LOG.info("Disabling " + plugin.getName());
            plugin.setEnabled(false);
        }
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        // The plugin argument is ignored, so null is accepted and tasks outlive their plugin's
        // disabling, where Bukkit rejects a null or disabled plugin and cancels a plugin's tasks
        // when it is disabled.
        Task scheduled = new Task(task, ticks + Math.max(1L, delayTicks));
        tasks.add(scheduled);
        return scheduled;
    }

    private void tick() {
        while (running) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                ticks++;
                tasks.removeIf(task -> task.tick <= ticks && due.add(task));
            }
            for (Task task : due) {
                try {
                    if (!task.cancelled) {
                        task.run.run();
                    }
                } catch (RuntimeException e) {
                    LOG.warning("Task failed: " + e);
                }
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static final class Task implements BukkitTask {
        final Runnable run;
        final long tick;
        volatile boolean cancelled;

        Task(Runnable run, long tick) {
            this.run = run;
            this.tick = tick;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
