package org.example.listener;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

// Listener for Fly Speed GUI interactions
public class FlyGuiListener implements Listener {

    /**
     * Prefix shared by every chat message this listener sends.
     */
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    // GUI title used for detection
    private static final String GUI_TITLE = ChatColor.translateAlternateColorCodes('&', "&8Fly Speed");

    // Handles clicks in the Fly Speed inventory and updates the player's fly speed accordingly
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only handle clicks in our GUI
        if (event.getInventory().getName() == null || !event.getInventory().getName().equals(GUI_TITLE)) {
            return;
        }

        // This cancels before the player check, so no one can move items in this menu, whoever
        // clicks.
        event.setCancelled(true); // Prevent taking items from the GUI

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();

        // Clicks on empty slots hit null or AIR and do nothing.
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // Zero means the item is not a speed option. The menu then stays open and no message is
        // sent.
        int speedMultiplier = 0;

        // Map item types to speed multipliers (1x, 2x, 3x, 5x)
        if (clicked.getType() == Material.LEATHER_BOOTS) {
            speedMultiplier = 1;
        } else if (clicked.getType() == Material.CHAINMAIL_BOOTS) {
            speedMultiplier = 2;
        } else if (clicked.getType() == Material.IRON_BOOTS) {
            speedMultiplier = 3;
        } else if (clicked.getType() == Material.DIAMOND_BOOTS) {
            speedMultiplier = 5;
        }

        // Flight is enabled before the menu closes, and the message reports the multiplier rather
        // than the raw speed.
        if (speedMultiplier > 0) {
            setFlySpeed(player, speedMultiplier);
            player.closeInventory();
            player.sendMessage(PREFIX + ChatColor.GREEN + "Fly speed set to "
                + ChatColor.YELLOW + speedMultiplier + "x" + ChatColor.GREEN + ".");
        }
    }

    // Sets the player's fly speed using a 0.1 increment per level and enables flight
    private void setFlySpeed(Player player, int speedMultiplier) {
        // Bukkit expects fly speed within -1 to 1, so the result is capped at MAX_SPEED. With the
        // largest option, 5, the speed is 0.5, so the cap is never reached.
        final float SPEED_INCREMENT = 0.1F; // 0.1 per level
        final float MAX_SPEED = 1.0F; // Upper limit of the fly speed

        // Calculate the speed (e.g., level 5 = 0.5)
        float speed = Math.min(SPEED_INCREMENT * speedMultiplier, MAX_SPEED);

        player.setFlySpeed(speed);
        // setFlying needs flight to be allowed first, so this order must stay.
        player.setAllowFlight(true);
        player.setFlying(true);
    }
}
