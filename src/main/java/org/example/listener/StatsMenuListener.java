package org.example.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.example.command.FkSettingsCommand;

/**
 * Keeps the Global Stats menu read-only and ends the viewer's read-only status when it closes.
 * The plugin keeps no reference to this listener, so it registers itself.
 */
public class StatsMenuListener implements Listener {

    private final FkSettingsCommand settingsCommand;

    public StatsMenuListener(FkSettingsCommand settingsCommand, JavaPlugin plugin) {
        this.settingsCommand = settingsCommand;
        // Registered on construction, so a second instance registers a second listener and every
        // event is handled twice.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onStatsClick(InventoryClickEvent event) {
        // The menu is recognised by its title alone; any inventory with the same title is locked
        // too.
        if (event.getInventory() == null || event.getInventory().getTitle() == null) return;
        if (!FkSettingsCommand.GLOBAL_STATS_TITLE.equals(event.getInventory().getTitle())) return;

        // Every click is cancelled, including shift-clicks from the player's own inventory, so
        // nothing can be taken out or put in.
        event.setCancelled(true);
    }

    /**
     * openGlobalStatsMenu marks the viewer read-only, so closing the menu clears it.
     */
    @EventHandler
    public void onStatsClose(InventoryCloseEvent event) {
        if (event.getInventory() == null || event.getInventory().getTitle() == null) return;
        if (!FkSettingsCommand.GLOBAL_STATS_TITLE.equals(event.getInventory().getTitle())) return;
        // Non-player viewers are ignored.
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        settingsCommand.clearReadOnlyViewer(player.getUniqueId());
    }
}
