/*
 * Adds its own join, quit, death and game-mode messages, saves each player's location on quit and
 * restores it on the next join through PluginDataStore, and can pause a running game when someone
 * leaves. It also tracks which team's base and chest room each player stands in, using two
 * UUID-keyed maps that hold a team id or NO_ZONE. Join seeds these maps, move and teleport refresh
 * them through updateBaseState, and quit clears them. Each zone lookup scans every team from
 * TeamManager and, where zones overlap, picks the closest one.
 */
package org.example.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.example.game.GameStateManager;
import org.example.settings.SettingsManager;
import org.example.storage.PluginDataStore;
import org.example.team.TeamData;
import org.example.team.TeamManager;

public class PlayerStateListener implements Listener {

    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    /**
     * Sentinel stored in both maps for "in no zone"; stored values are compared against it, so no
     * real team id may be -1.
     */
    private static final int NO_ZONE = -1;

    private final TeamManager teamManager;
    private final SettingsManager settingsManager;
    private final GameStateManager gameStateManager;
    private final PluginDataStore dataStore;
    private final JavaPlugin plugin;

    /**
     * Maps each online player to the team id of the zone they are currently in, or NO_ZONE.
     * Entries are added on join and removed on quit.
     */
    private final Map<UUID, Integer> insideBaseState = new ConcurrentHashMap<>();
        /**
         * Same per-player scheme as insideBaseState, but for the capture bounds (the chest room)
         * that TeamManager reports for each team.
         */
        private final Map<UUID, Integer> insideChestRoomState = new ConcurrentHashMap<>();

    public PlayerStateListener(JavaPlugin plugin,
                               TeamManager teamManager,
                               SettingsManager settingsManager,
                               GameStateManager gameStateManager,
                               PluginDataStore dataStore) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.settingsManager = settingsManager;
        this.gameStateManager = gameStateManager;
        this.dataStore = dataStore;
    }

    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        GameMode newMode = event.getNewGameMode();
        // Any other game mode is ignored, with no broadcast.
        if (newMode != GameMode.CREATIVE && newMode != GameMode.SPECTATOR && newMode != GameMode.SURVIVAL) {
            return;
        }

        String modeName;
        if (newMode == GameMode.CREATIVE) {
            modeName = "creative";
        } else if (newMode == GameMode.SPECTATOR) {
            modeName = "spectator";
        } else {
            modeName = "survival";
        }
        String message = PREFIX + ChatColor.YELLOW
            + event.getPlayer().getName()
            + " has switched to " + modeName + " mode.";
        Bukkit.broadcastMessage(message);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        event.setJoinMessage(ChatColor.GREEN + "[+] "
            + ChatColor.AQUA + event.getPlayer().getName());

        UUID playerId = event.getPlayer().getUniqueId();
        // The restoring teleport is scheduled two ticks later, so the location read next is still
        // the join position; when that teleport runs, onPlayerTeleport corrects the zone state
        // seeded here.
        restoreLastKnownLocation(event.getPlayer());
        Location location = event.getPlayer().getLocation();
        insideBaseState.put(playerId, getBaseTeamIdAtLocation(location));
        insideChestRoomState.put(playerId, getChestRoomTeamIdAtLocation(location));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        event.setQuitMessage(ChatColor.RED + "[-] "
            + ChatColor.AQUA + event.getPlayer().getName());

        if (dataStore != null) {
            // Saving on quit is what lets restoreLastKnownLocation send the player back on the
            // next join; without a data store the listener skips this and still works.
            dataStore.setPlayerLastLocation(event.getPlayer().getUniqueId(), event.getPlayer().getLocation());
        }

        insideBaseState.remove(event.getPlayer().getUniqueId());
                insideChestRoomState.remove(event.getPlayer().getUniqueId());

                // A quit pauses the game only when the setting is on and the game is running and
                // not already paused, so several players leaving in a row call pause once.
                if (settingsManager.isAutoPauseOnQuitEnabled()
            && gameStateManager != null
            && gameStateManager.isRunning()
            && !gameStateManager.isPaused()) {
            gameStateManager.pause();
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        TeamData victimTeamData = teamManager.getTeamByPlayer(event.getEntity().getUniqueId());
        // A player without a team is shown in white; the killer below gets the same fallback.
        ChatColor victimColor = victimTeamData != null
            ? teamManager.getTeamChatColor(victimTeamData.color)
            : ChatColor.WHITE;

        String victimName = victimColor + event.getEntity().getName();
        Player killer = event.getEntity().getKiller();

        if (killer != null) {
            String weaponInfo = "";
            ItemStack weapon = killer.getItemInHand();
            // The weapon is named only when it has a custom display name; plain items and an empty
            // hand add nothing to the message.
            if (weapon != null && weapon.hasItemMeta() && weapon.getItemMeta().hasDisplayName()) {
                weaponInfo = ChatColor.GRAY + " using " + ChatColor.RED + weapon.getItemMeta().getDisplayName();
            }

            TeamData killerTeamData = teamManager.getTeamByPlayer(killer.getUniqueId());
            ChatColor killerColor = killerTeamData != null
                ? teamManager.getTeamChatColor(killerTeamData.color)
                : ChatColor.WHITE;

            event.setDeathMessage(ChatColor.DARK_RED + "[x] " + victimName
                + ChatColor.GRAY + " was slain by "
                + killerColor + killer.getName() + weaponInfo
                + ChatColor.GRAY + ".");
            // A player kill takes precedence: the damage-cause wording below is used only when
            // there is no player killer.
            return;
        }

        EntityDamageEvent lastDamage = event.getEntity().getLastDamageCause();
        String cause = "unknown causes";
        if (lastDamage != null) {
            // Any cause not listed, such as a mob's ENTITY_ATTACK, falls to the default "unknown
            // causes" text.
            switch (lastDamage.getCause()) {
                case FALL:
                    cause = "a fatal fall";
                    break;
                case LAVA:
                    cause = "lava";
                    break;
                case FIRE:
                    cause = "fire";
                    break;
                case FIRE_TICK:
                    cause = "burning alive";
                    break;
                case DROWNING:
                    cause = "drowning";
                    break;
                case SUFFOCATION:
                    cause = "suffocation";
                    break;
                case VOID:
                    cause = "the void";
                    break;
                case STARVATION:
                    cause = "starvation";
                    break;
                case POISON:
                    cause = "poison";
                    break;
                case WITHER:
                    cause = "the wither effect";
                    break;
                case LIGHTNING:
                    cause = "a lightning strike";
                    break;
                case ENTITY_EXPLOSION:
                case BLOCK_EXPLOSION:
                    cause = "an explosion";
                    break;
                case CONTACT:
                    cause = "a cactus";
                    break;
                case MAGIC:
                    cause = "magic";
                    break;
                case FALLING_BLOCK:
                    cause = "a falling block";
                    break;
                default:
                    cause = "unknown causes";
                    break;
            }
        }

        event.setDeathMessage(ChatColor.DARK_RED + "[x] " + victimName
            + ChatColor.GRAY + " died from " + cause + ".");
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.getTo() == null) {
            return;
        }

        // A move that stays inside the same block of the same world is ignored, so looking around
        // or stepping from x 10.2 to 10.9 does not trigger the zone lookups, which scan every
        // team.
        if (event.getFrom().getWorld() != null
            && event.getTo().getWorld() != null
            && event.getFrom().getWorld().equals(event.getTo().getWorld())
            && event.getFrom().getBlockX() == event.getTo().getBlockX()
            && event.getFrom().getBlockY() == event.getTo().getBlockY()
            && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        updateBaseState(event.getPlayer(), event.getTo());
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Teleports skip the same-block filter and always refresh zone state, since they can cross
        // worlds or jump straight between zones.
        if (event.getTo() == null || event.getPlayer() == null) {
            return;
        }
        updateBaseState(event.getPlayer(), event.getTo());
    }

    private void updateBaseState(Player player, Location to) {
        // With both kinds of message turned off, no state is kept. The next update then starts
        // from NO_ZONE, so a player already inside a zone gets an "entered" message once messages
        // are turned back on.
        if (!settingsManager.isBaseMessagesEnabled() && !settingsManager.isChestRoomMessagesEnabled()) {
            insideBaseState.remove(player.getUniqueId());
            insideChestRoomState.remove(player.getUniqueId());
            return;
        }

        // A missing map entry counts as NO_ZONE and is written back as such; the entry may be
        // missing because join never seeded it or because it was cleared while messages were off.
        UUID playerId = player.getUniqueId();
        Integer previousBaseState = insideBaseState.get(player.getUniqueId());
        int currentInsideBaseId = getBaseTeamIdAtLocation(to);
        Integer previousChestRoomState = insideChestRoomState.get(playerId);
        int currentInsideChestRoomId = getChestRoomTeamIdAtLocation(to);

        if (previousBaseState == null) {
            insideBaseState.put(playerId, NO_ZONE);
            previousBaseState = NO_ZONE;
        }

        if (previousChestRoomState == null) {
            insideChestRoomState.put(playerId, NO_ZONE);
            previousChestRoomState = NO_ZONE;
        }

        // Comparing the Integer with an int unboxes it, so these compare values, not object
        // references.
        boolean baseChanged = previousBaseState != currentInsideBaseId;
        boolean chestRoomChanged = previousChestRoomState != currentInsideChestRoomId;

        if (!baseChanged && !chestRoomChanged) {
            return;
        }

        // Both maps are stored before any message, so the next move compares against this position
        // even when a branch below returns early.
        insideBaseState.put(playerId, currentInsideBaseId);
        insideChestRoomState.put(playerId, currentInsideChestRoomId);

        // A chest-room change is handled by itself and returns, so when one move changes both
        // zones, for example entering a base and its chest room together, the base is updated
        // above but gets no message.
        if (chestRoomChanged) {
            if (!settingsManager.isChestRoomMessagesEnabled()) {
                // Keep state in sync, but do not notify when chest messages are disabled.
                insideChestRoomState.put(playerId, currentInsideChestRoomId);
                return;
            }

            // Leaving is reported before entering, so going straight from one team's room into
            // another's gives a "left" message and then an "entered" one.
            if (previousChestRoomState != NO_ZONE) {
                // The team is looked up by the stored id; if getTeams has no entry for it, no
                // message is sent for that side.
                TeamData previousTeam = teamManager.getTeams().get(previousChestRoomState);
                if (previousTeam != null) {
                    notifyChestRoomTransition(player, previousTeam, false);
                }
            }

            if (currentInsideChestRoomId != NO_ZONE) {
                TeamData currentTeam = teamManager.getTeams().get(currentInsideChestRoomId);
                if (currentTeam != null) {
                    notifyChestRoomTransition(player, currentTeam, true);
                }
            }
            return;
        }

        // Base-only transitions.
        if (!settingsManager.isBaseMessagesEnabled()) {
            insideBaseState.put(playerId, currentInsideBaseId);
            return;
        }

        if (previousBaseState != NO_ZONE) {
            TeamData previousTeam = teamManager.getTeams().get(previousBaseState);
            if (previousTeam != null) {
                notifyBaseTransition(player, previousTeam, false);
            }
        }

        if (currentInsideBaseId != NO_ZONE) {
            TeamData currentTeam = teamManager.getTeams().get(currentInsideBaseId);
            if (currentTeam != null) {
                notifyBaseTransition(player, currentTeam, true);
            }
        }
    }

    /**
     * Bases are squares: a location is inside one when both its block X and block Z offsets from
     * baseCenter are within baseRadius, and Y is ignored. Overlaps go to the smallest offset
     * relative to radius, so a point 4 blocks from a radius-20 base (0.2) beats a radius-8 base 3
     * blocks away (0.375). On a tie, the first team met in iteration wins.
     */
    private int getBaseTeamIdAtLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return NO_ZONE;
        }

        TeamData closestTeam = null;
        double closestNormalizedDistance = Double.MAX_VALUE;

        for (TeamData team : teamManager.getTeams().values()) {
            if (!isInsideBaseRadius(location, team)) {
                continue;
            }

            double dx = Math.abs(location.getBlockX() - team.baseCenter.getBlockX());
            double dz = Math.abs(location.getBlockZ() - team.baseCenter.getBlockZ());
            // Clamping the divisor to at least one block keeps the ratio bounded for very small
            // radii.
            double radius = Math.max(1.0D, team.baseRadius);
            double normalizedDistance = Math.max(dx, dz) / radius;

            if (normalizedDistance < closestNormalizedDistance) {
                closestNormalizedDistance = normalizedDistance;
                closestTeam = team;
            }
        }

        return closestTeam == null ? NO_ZONE : closestTeam.id;
    }

    /**
     * Whether a location is inside a chest room is decided by TeamManager's capture bounds.
     * Overlaps go to the room whose baseCenter is nearest in straight-line horizontal distance,
     * measured on exact coordinates rather than block coordinates.
     */
    private int getChestRoomTeamIdAtLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return NO_ZONE;
        }

        TeamData closestTeam = null;
        double closestCenterDistance = Double.MAX_VALUE;

        for (TeamData team : teamManager.getTeams().values()) {
            if (!isInsideChestRoom(location, team)) {
                continue;
            }

            double dx = location.getX() - team.baseCenter.getX();
            double dz = location.getZ() - team.baseCenter.getZ();
            double centerDistance = Math.sqrt(dx * dx + dz * dz);

            if (centerDistance < closestCenterDistance) {
                closestCenterDistance = centerDistance;
                closestTeam = team;
            }
        }

        return closestTeam == null ? NO_ZONE : closestTeam.id;
    }

    private boolean isInsideBaseRadius(Location location, TeamData team) {
        // A team with no base center, no world for it, or a radius of zero or less has no base
        // zone.
        if (team == null || team.baseCenter == null || team.baseCenter.getWorld() == null || team.baseRadius <= 0) {
            return false;
        }

        if (!location.getWorld().equals(team.baseCenter.getWorld())) {
            return false;
        }

        // Block coordinates make the edge inclusive: with center block 100 and radius 10, blocks
        // 90 through 110 are all inside.
        double dx = Math.abs(location.getBlockX() - team.baseCenter.getBlockX());
        double dz = Math.abs(location.getBlockZ() - team.baseCenter.getBlockZ());

        return dx <= team.baseRadius && dz <= team.baseRadius;
    }

    private boolean isInsideChestRoom(Location location, TeamData team) {
        if (team == null) {
            return false;
        }

        // A team for which TeamManager returns no capture bounds has no chest room.
        TeamManager.CaptureBounds bounds = teamManager.getCaptureBounds(team);
        if (bounds == null) {
            return false;
        }

        return teamManager.isInsideCaptureBounds(location, bounds);
    }

    private void notifyBaseTransition(Player player, TeamData team, boolean entering) {
        ChatColor teamColor = teamManager.getTeamChatColor(team.color);
        String coloredTeamName = teamColor + team.name;
        String msg = entering
            ? ChatColor.GREEN + "You entered " + coloredTeamName + ChatColor.GREEN + " base."
            : ChatColor.RED + "You left " + coloredTeamName + ChatColor.RED + " base.";

        player.sendMessage(PREFIX + msg);
    }

    private void notifyChestRoomTransition(Player player, TeamData roomTeam, boolean entering) {
        TeamData playerTeam = teamManager.getTeamByPlayer(player.getUniqueId());
        boolean ownRoom = playerTeam != null && playerTeam.id == roomTeam.id;
        String coloredRoomName = teamManager.getTeamChatColor(roomTeam.color) + roomTeam.name;

        // The capture hint goes only to someone entering another team's room; a player without a
        // team never owns the room, so they always get it.
        if (entering && !ownRoom) {
            sendCaptureHint(player, roomTeam, "chest room");
        }

        // The message is worded with the player's own name but is sent only to that player.
        String msg = entering
                ? ChatColor.GREEN + player.getName() + " entered " + coloredRoomName + ChatColor.GREEN + " chest room."
                : ChatColor.RED + player.getName() + " left " + coloredRoomName + ChatColor.RED + " chest room.";

        player.sendMessage(PREFIX + msg);
    }

    /**
     * True when the player's team has the same id as defendingTeam; a player with no team is never
     * on it.
     */
    private boolean isOwnTeam(Player player, TeamData defendingTeam) {
        TeamData playerTeam = teamManager.getTeamByPlayer(player.getUniqueId());
        return playerTeam != null && playerTeam.id == defendingTeam.id;
    }

    private void sendCaptureHint(Player player, TeamData defendingTeam, String zoneName) {
        // When the TNT cap setting is off, the hint says capture is not possible yet, instead of
        // giving a player count.
        if (!settingsManager.isTntCapEnabled()) {
            player.sendMessage(PREFIX + ChatColor.RED + "Assault cap is not active yet. You cannot capture this "
                    + zoneName + ".");
            return;
        }

        // The count shown is at least 1, so a setting of 0 or below reads as "1 player"; the
        // plural "s" is dropped only when the count is exactly 1.
        int required = Math.max(1, settingsManager.getBaseCaptureRequiredPlayers());
        player.sendMessage(PREFIX + ChatColor.YELLOW + "To capture this " + zoneName + ", you need "
                + ChatColor.GOLD + required + ChatColor.YELLOW + " player" + (required == 1 ? "" : "s")
                + " from your team inside the zone.");
    }

    private void restoreLastKnownLocation(Player player) {
        if (player == null || dataStore == null) {
            return;
        }

        Location last = dataStore.getPlayerLastLocation(player.getUniqueId());
        if (last == null) {
            return;
        }

        // The teleport uses a clone, so the location returned by the store is not handed to the
        // scheduled task.
        final Location target = last.clone();
        // The teleport runs two ticks after join instead of inside the join handler, and the
        // isOnline check skips it for a player who disconnects within those ticks.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (player.isOnline()) {
                    player.teleport(target);
                }
            }
        }, 2L);
    }
}
