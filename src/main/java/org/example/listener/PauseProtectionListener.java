/*
 * Stops players who are not operators from changing or harming the world while the shared
 * GameStateManager reports a paused game. Each handler asks isPaused and checks the acting
 * player's operator flag. It cancels the event only when both say so, so outside a pause every
 * event passes untouched.
 */
package org.example.listener;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.example.game.GameStateManager;

public class PauseProtectionListener implements Listener {

    private final GameStateManager gameStateManager;

    public PauseProtectionListener(GameStateManager gameStateManager) {
        this.gameStateManager = gameStateManager;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (gameStateManager.isPaused() && !event.getPlayer().isOp()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (gameStateManager.isPaused() && !event.getPlayer().isOp()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!gameStateManager.isPaused()) {
            return;
        }

        if (event.getPlayer().isOp()) {
            return;
        }

        if (event.getClickedBlock() != null) {
            String typeName = event.getClickedBlock().getType().name();
            // Beds stay usable during a pause: any material named BED or BED_BLOCK, or whose name
            // ends in _BED, lets the interaction through.
            if (typeName.equals("BED") || typeName.equals("BED_BLOCK") || typeName.endsWith("_BED")) {
                return;
            }
        }

        // Every other interaction by a player who is not an operator is cancelled, including
        // clicks on air, where getClickedBlock is null.
        event.setCancelled(true);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Only players are shielded here, so mobs and other entities still take damage while
        // paused.
        if (gameStateManager.isPaused() && event.getEntity() instanceof Player) {
            if (!((Player) event.getEntity()).isOp()) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // This handler checks the damager, not the victim, so a paused player who is not an
        // operator cannot hit anything, while damage from mobs is left to onEntityDamage.
        if (gameStateManager.isPaused() && event.getDamager() instanceof Player) {
            if (!((Player) event.getDamager()).isOp()) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!gameStateManager.isPaused()) {
            return;
        }

        Player player = event.getPlayer();
        if (player.isOp()) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();

        // Exact coordinates are compared, so even sub-block steps are stopped, while changes to
        // yaw and pitch alone pass and players can still look around.
        if (to.getX() != from.getX() || to.getY() != from.getY() || to.getZ() != from.getZ()) {
            event.setCancelled(true);
        }
    }
}
