/* Stand-in for the Bukkit API (not the real one): only what AutoUpdateRestart calls. */
package org.bukkit.plugin;

public interface PluginManager {
    Plugin[] getPlugins();
}
