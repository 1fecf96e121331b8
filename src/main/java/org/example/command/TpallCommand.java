package org.example.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /tpall teleports every other online player to the sender. Ops only.
 */
public class TpallCommand implements CommandExecutor {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = ShortcutSender.opPlayer(sender);
        if (player == null) {
            return true;
        }

        // Any argument is refused.
        if (args.length != 0) {
            player.sendMessage(PREFIX + ChatColor.RED + "Usage: /tpall");
            return true;
        }

        for (Player online : Bukkit.getOnlinePlayers()) {
            // The sender is skipped, so they get only the summary line below.
            if (online.equals(player)) {
                continue;
            }
            // The sender's location is read anew for each player.
            online.teleport(player.getLocation());
            online.sendMessage(PREFIX + ChatColor.GREEN + "You have been teleported to " + ChatColor.YELLOW + player.getName() + ChatColor.GREEN + ".");
        }

        // Sent even when no other player is online and nobody moved.
        player.sendMessage(PREFIX + ChatColor.GREEN + "All players have been teleported to you.");
        return true;
    }
}
