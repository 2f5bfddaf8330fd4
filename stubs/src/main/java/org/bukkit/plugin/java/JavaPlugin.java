/* Stand-in for the Bukkit API (not the real one): only what AutoUpdateRestart calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private PluginDescriptionFile description;
    private File jar;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in server when it loads the plugin from its jar. */
    public final void init(PluginDescriptionFile description, File jar, File dataFolder) {
        this.description = description;
        this.jar = jar;
        this.dataFolder = dataFolder;
        description.getCommands().forEach((name, command) ->
            commands.put(name, new PluginCommand(String.valueOf(command.get("usage")))));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the stand-in server: enabling calls onEnable, disabling onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        // This stub gives a plain java.util.logging logger named after the plugin, whereas Bukkit
        // gives each plugin a PluginLogger that prefixes messages with its name.
        return Logger.getLogger(getName());
    }

    public final PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public final void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("config.yml"))) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, loaded on first use. */
    public final FileConfiguration getConfig() {
        // This stub reads only the data folder's file, unlike Bukkit, whose getConfig also sets
        // the jar's config.yml as defaults.
        if (config == null) {
            File file = new File(dataFolder, "config.yml");
            try (Reader in = file.exists() ? Files.newBufferedReader(file.toPath()) : Reader.nullReader()) {
                config = new FileConfiguration(new Yaml().load(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
