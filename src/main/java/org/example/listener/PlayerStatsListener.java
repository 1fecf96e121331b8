package org.example.listener;

import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.example.stats.PlayerStatsManager;

/**
 * Feeds the stats manager: deaths, player kills, ores mined and animals killed.
 */
public class PlayerStatsListener implements Listener {

    private final PlayerStatsManager playerStatsManager;

    public PlayerStatsListener(PlayerStatsManager playerStatsManager) {
        this.playerStatsManager = playerStatsManager;
    }

    /**
     * Counted whether or not a game is running, unlike the death limit.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        playerStatsManager.addDeath(victim.getUniqueId());

        // A player who caused their own death gets no kill for it.
        Player killer = victim.getKiller();
        // getKiller is null when no player dealt the final blow.
        if (killer != null && !killer.equals(victim)) {
            playerStatsManager.addKill(killer.getUniqueId());
        }
    }

    // MONITOR with ignoreCancelled, so a break another listener cancelled is not counted.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Matched by name, which covers every ore including GLOWING_REDSTONE_ORE and QUARTZ_ORE.
        if (event.getBlock().getType().name().endsWith("_ORE")) {
            // Credited to the breaking player, once per block.
            playerStatsManager.addOreMined(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Only Animals count; monsters and other mobs are skipped.
        if (!(event.getEntity() instanceof Animals)) {
            return;
        }

        // Only animals killed by a player count.
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            playerStatsManager.addAnimalKilled(killer.getUniqueId());
        }
    }
}
