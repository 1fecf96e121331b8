package org.example.listener;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.example.storage.PluginDataStore;

/**
 * Right-clicking a bed sets the spawn there at any time of day. Players without a bed spawn
 * respawn at the game start point when one is set.
 */
public class BedSpawnListener implements Listener {

    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    private final PluginDataStore dataStore;

    public BedSpawnListener(PluginDataStore dataStore) {
        this.dataStore = dataStore;
    }

    @EventHandler
    public void onBedClick(PlayerInteractEvent event) {
        // Left clicks and clicks in the air never set a spawn.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // BED_BLOCK is the placed bed, not the item. Either half counts, and the spawn is the
        // clicked half's block.
        if (event.getClickedBlock() == null || event.getClickedBlock().getType() != Material.BED_BLOCK) {
            return;
        }

        // Forced, so the spawn holds even though the player never slept in the bed.
        Player player = event.getPlayer();
        player.setBedSpawnLocation(event.getClickedBlock().getLocation(), true);
        player.sendMessage(PREFIX + ChatColor.GREEN + "Your spawn point has been set to this bed.");
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // A valid bed spawn wins; the vanilla respawn point is kept when no start point is set.
        if (event.getPlayer().getBedSpawnLocation() != null) {
            return;
        }

        Location start = dataStore.getGameStartLocation();
        // A start point whose world is not loaded is ignored, which leaves the vanilla respawn
        // point.
        if (start != null && start.getWorld() != null) {
            event.setRespawnLocation(start);
        }
    }
}
