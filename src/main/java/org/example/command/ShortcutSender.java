package org.example.command;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The refusals every shortcut command starts with: the console cannot use them, and only ops may.
 */
final class ShortcutSender {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    /**
     * Static helpers only; never instantiated.
     */
    private ShortcutSender() {
    }

    /** The sending player when they are an op; otherwise the sender is told why not and null is returned. */
    static Player opPlayer(CommandSender sender) {
        // The console and command blocks are not players, so they get this message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "This command is only for players.");
            return null;
        }

        Player player = (Player) sender;

        // Only the op flag counts; permission nodes are not consulted.
        if (!player.isOp()) {
            player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
            return null;
        }
        return player;
    }
}
