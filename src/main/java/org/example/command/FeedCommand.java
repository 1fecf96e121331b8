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
 * /feed [player|all] fills food and saturation. With no argument only the sender is fed. Ops
 * only.
 */
public class FeedCommand implements CommandExecutor {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "This command is only for players.");
            return true;
        }

        Player player = (Player) sender;

        if (!player.isOp()) {
            player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
            return true;
        }

        if (args.length > 1) {
            player.sendMessage(PREFIX + ChatColor.RED + "Usage: /feed [player|all]");
            return true;
        }

        // "all" takes every online player, any other value must be the exact name of an online
        // player.
        List<Player> targets = new ArrayList<Player>();
        if (args.length == 0) {
            targets.add(player);
        } else if ("all".equalsIgnoreCase(args[0])) {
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
            target.setFoodLevel(20);
            target.setSaturation(20.0f);
            target.sendMessage(PREFIX + ChatColor.GREEN + "You have been fed.");
        }

        // The sender already got the message above when they were among the targets.
        if (!targets.contains(player)) {
            player.sendMessage(PREFIX + ChatColor.GREEN + "Fed " + ChatColor.YELLOW + targets.get(0).getName() + ChatColor.GREEN + ".");
        }
        return true;
    }
}
