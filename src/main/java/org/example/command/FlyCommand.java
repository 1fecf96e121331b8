/*
 * Handles /fly for players only. With no arguments it opens a 9-slot "Fly Speed" inventory holding
 * four labelled boots; the clicks are not handled in this class. With "speed <n> [player]" it
 * checks that n is between 1 and 5, finds the target or falls back to the sender, then sets that
 * player's fly speed and turns flight on. Any other form gets a usage message.
 */
package org.example.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class FlyCommand implements CommandExecutor {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    // Fly speed per multiplier step, and the speed cap
    private static final float SPEED_INCREMENT = 0.1f;
    /**
     * Bukkit's Player.setFlySpeed throws IllegalArgumentException outside -1 to 1, so the computed
     * speed is capped at 1.0.
     */
    private static final float MAX_SPEED = 1.0f;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console is refused even for "/fly speed n player", since every reply is sent to the
        // sender as a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "This command is only for players.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            // /fly - open GUI for fly speed selection
            openFlySpeedGui(player);
            return true;
        }

        // /fly speed <number> [player]
        if (args.length >= 2 && args[0].equalsIgnoreCase("speed")) {
            try {
                int speedMultiplier = Integer.parseInt(args[1]);
                // A value such as "7" parses but is refused here, while "abc" or "2.5" throw and
                // end up at the catch below.
                if (speedMultiplier < 1 || speedMultiplier > 5) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Speed must be between 1 and 5.");
                    return true;
                }

                Player target = player;
                if (args.length >= 3) {
                    // getPlayerExact needs the full name, so a partial name like "Ste" doesn't
                    // match a player called "Steve" and gives "Player not found".
                    target = Bukkit.getPlayerExact(args[2]);
                    if (target == null || !target.isOnline()) {
                        player.sendMessage(PREFIX + ChatColor.RED + "Player not found: " + args[2]);
                        return true;
                    }
                }

                setFlySpeed(target, speedMultiplier);
                player.sendMessage(PREFIX + ChatColor.GREEN + "Fly speed set to " + ChatColor.YELLOW + speedMultiplier + "x" + ChatColor.GREEN + " for " + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + ".");

                // When the sender is the target, this check stops them from getting a second
                // message.
                if (!target.equals(player)) {
                    target.sendMessage(PREFIX + ChatColor.GREEN + "Your fly speed has been set to " + ChatColor.YELLOW + speedMultiplier + "x" + ChatColor.GREEN + ".");
                }

                return true;

            } catch (NumberFormatException e) {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fly speed <1-5> [player]");
                return true;
            }
        }

        // Invalid usage
        player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fly [speed <1-5> [player]]");
        return true;
    }

    private void openFlySpeedGui(Player player) {
        // The inventory has no holder and has slots 0 to 8, so the boots go in the even slots 2,
        // 4, 6 and 8 with gaps between them.
        Inventory gui = Bukkit.createInventory(null, 9, ChatColor.translateAlternateColorCodes('&', "&8Fly Speed"));

        // Wood boots (speed 1)
        gui.setItem(2, createBootsItem(1, Material.LEATHER_BOOTS, ChatColor.GRAY + "Wood Boots", "x1 Speed"));
        // Stone boots (speed 2)
        gui.setItem(4, createBootsItem(2, Material.CHAINMAIL_BOOTS, ChatColor.YELLOW + "Stone Boots", "x2 Speed"));
        // Iron boots (speed 3)
        gui.setItem(6, createBootsItem(3, Material.IRON_BOOTS, ChatColor.AQUA + "Iron Boots", "x3 Speed"));
        // Diamond boots (speed 5)
        gui.setItem(8, createBootsItem(5, Material.DIAMOND_BOOTS, ChatColor.LIGHT_PURPLE + "Diamond Boots", "x5 Speed"));

        player.openInventory(gui);
        player.sendMessage(PREFIX + ChatColor.YELLOW + "Click on boots to set fly speed.");
    }

    /**
     * Only the display name and a one-line grey lore are set on the item.
     */
    private ItemStack createBootsItem(int speedMultiplier, Material material, String name, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, for example for AIR, and then the bare item is returned
        // without a name or lore.
        if (meta == null) return item;

        meta.setDisplayName(name);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + description);
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    private void setFlySpeed(Player player, int speedMultiplier) {
        // With speedMultiplier 3 this gives 0.1f * 3, about 0.3, and 5 gives about 0.5, so the
        // accepted values 1 to 5 stay below MAX_SPEED.
        float speed = Math.min(SPEED_INCREMENT * speedMultiplier, MAX_SPEED);
        player.setFlySpeed(speed);
        // Flight is allowed before setFlying(true), because Bukkit rejects turning flying on for a
        // player who isn't allowed to fly.
        player.setAllowFlight(true);
        player.setFlying(true);
    }
}
