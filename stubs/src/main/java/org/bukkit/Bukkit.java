/* Stand-in for the Bukkit API (not the real one): only what AutoUpdateRestart calls. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    public static void setServer(StandInServer running) {
        server = running;
    }

    public static String getName() {
        return server.name;
    }

    public static String getMinecraftVersion() {
        return server.minecraftVersion;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    /** Sends the message to every holder of the permission; the stand-in has only the console. */
    public static int broadcast(String message, String permission) {
        if (!server.console.hasPermission(permission)) {
            return 0;
        }
        server.console.sendMessage(message);
        return 1;
    }
}
