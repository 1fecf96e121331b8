/*
 * Routes Bukkit chat, inventory click, block place and block break events to one TeamManager,
 * which holds all the logic. The listener adds only the order between handlers: chat formatting
 * depends on the outcome of chat handling, and chest breaks are seen after every other handler.
 */
package org.example.team;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class TeamListener implements Listener {

    private final TeamManager teamManager;

    public TeamListener(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        teamManager.handleChat(event);
        // formatChat runs only when handleChat left the event uncancelled, so a message consumed
        // by handleChat is never formatted or shown.
        if (event.isCancelled()) {
            return;
        }
        teamManager.formatChat(event);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        teamManager.handleMenuClick(event);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        teamManager.handleBlockPlace(event);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        teamManager.handleBlockBreak(event);
    }

    /**
     * MONITOR runs after every other priority, and ignoreCancelled skips breaks that any handler
     * cancelled, including handleBlockBreak at default priority. handleChestBroken therefore sees
     * only breaks that will go ahead.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChestBroken(BlockBreakEvent event) {
        teamManager.handleChestBroken(event);
    }
}
