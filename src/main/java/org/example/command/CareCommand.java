package org.example.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The body shared by /heal and /feed: "[player|all]" picks the targets (the sender alone with no
 * argument), each target gets the subclass's care and is told, and the sender is told when they
 * were not among the targets. Ops only.
 */
abstract class CareCommand implements CommandExecutor {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    // For example "/heal [player|all]", "You have been healed." and "Healed"
    private final String usage;
    private final String targetMessage;
    private final String senderVerb;

    CareCommand(String usage, String targetMessage, String senderVerb) {
        this.usage = usage;
        this.targetMessage = targetMessage;
        this.senderVerb = senderVerb;
    }

    /** Gives one target the care, for example full health. */
    abstract void care(Player target);

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // opPlayer has already told the sender why it refused; returning true keeps Bukkit from
        // also printing the plugin.yml usage.
        Player player = ShortcutSender.opPlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length > 1) {
            player.sendMessage(PREFIX + ChatColor.RED + "Usage: " + usage);
            return true;
        }

        // "all" takes every online player, any other value must be the exact name of an online
        // player.
        List<Player> targets = new ArrayList<Player>();
        // With no argument the sender is the only target.
        if (args.length == 0) {
            targets.add(player);
        } else if ("all".equalsIgnoreCase(args[0])) {
            // The sender is online, so "all" includes them and they get only the target message.
            for (Player online : Bukkit.getOnlinePlayers()) {
                targets.add(online);
            }
        } else {
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null || !target.isOnline()) {
                player.sendMessage(PREFIX + ChatColor.RED + "Player not found: " + args[0]);
                return true;
            }
            targets.add(target);
        }

        for (Player target : targets) {
            care(target);
            target.sendMessage(PREFIX + ChatColor.GREEN + targetMessage);
        }

        // The sender already got the message above when they were among the targets.
        if (!targets.contains(player)) {
            // Reaching here means a single named player was picked, because both other branches
            // include the sender, so get(0) is that player.
            player.sendMessage(PREFIX + ChatColor.GREEN + senderVerb + " " + ChatColor.YELLOW + targets.get(0).getName() + ChatColor.GREEN + ".");
        }
        return true;
    }
}
