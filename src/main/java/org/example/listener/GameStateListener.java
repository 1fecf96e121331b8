package org.example.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.example.game.GameStateManager;

/**
 * Puts players who join while no game runs in adventure mode, as is done for everyone at enable.
 */
public class GameStateListener implements Listener {

    private final GameStateManager gameStateManager;

    public GameStateListener(GameStateManager gameStateManager) {
        this.gameStateManager = gameStateManager;
    }

    /**
     * The joining player is not passed on; the manager alone decides whom to change, and it is
     * called on every join.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Does nothing while a game is running.
        gameStateManager.enforceAdventureModeWhenStopped();
    }
}
