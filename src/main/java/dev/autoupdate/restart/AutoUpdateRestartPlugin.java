/*
 * Bukkit plugin entry point that passes the /updater console command and the startup update check
 * to an UpdateService. On enable it saves the default config, builds the service, binds the
 * command and schedules the first check; on disable it stops the service. The check and stage
 * subcommands go straight to the service, while status is answered here from the service's cached
 * candidates and Minecraft version.
 */
package dev.autoupdate.restart;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class AutoUpdateRestartPlugin extends JavaPlugin implements CommandExecutor {
    private static final String PERMISSION = "autoupdaterestart.admin";

    private UpdateService updates;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        updates = new UpdateService(this);
        getCommand("updater").setExecutor(this);
        // The config gives seconds and the scheduler counts ticks, 20 to a second, so the default
        // 60 becomes a 1200-tick delay.
        updates.scheduleStartupCheck(getConfig().getLong("updates.startup-delay-seconds", 60L) * 20L);
    }

    @Override
    public void onDisable() {
        updates.stop();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) {
            // Returning false makes Bukkit send the command's usage line from plugin.yml to the
            // sender, for a missing subcommand or for extra arguments.
            return false;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "check" -> updates.check(true, sender);
            case "status" -> status(sender);
            case "stage" -> updates.stage(sender);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void status(CommandSender sender) {
        List<UpdateService.Candidate> cached = updates.cached();
        sender.sendMessage("§e[Updater] Minecraft " + updates.minecraftVersion() + ".");
        if (cached.isEmpty()) {
            sender.sendMessage("§7[Updater] No updates cached.");
        }
        for (UpdateService.Candidate c : cached) {
            sender.sendMessage("§7- " + c.plugin().getName() + ": " + c.installed() + " → " + c.latest()
                + " (" + c.provider() + ")");
        }
    }

    /** Broadcasts an {@code &}-coloured message to everyone allowed to use /updater. */
    void announce(String message) {
        Bukkit.broadcast(ChatColor.translateAlternateColorCodes('&', message), PERMISSION);
    }
}
