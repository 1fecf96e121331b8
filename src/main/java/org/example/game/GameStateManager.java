/*
 * Runs the lifecycle of a team match on a Bukkit server (start, pause, resume, stop and restore
 * from a saved state string), and calls the injected save action after each change. Match time is
 * kept in wall-clock milliseconds as a backdated start, a sum of finished pauses and a frozen
 * pause start. This lets played time and the next 20-minute day boundary carry across pauses and
 * restarts. A once-a-second day task advances the day, drives KOTH and world time, and runs base
 * captures: enough enemies standing in a team's capture bounds for long enough remove that base,
 * and the last team holding a base wins. A separate HUD task writes the day and compass indicators
 * to each action bar, and setPersistedPlayedMillis must run before restorePersistedState for saved
 * time to be used.
 */
package org.example.game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.example.command.FkSettingsCommand;
import org.example.koth.KothManager;
import org.example.listener.GameplayCapListener;
import org.example.scoreboard.CapSidebarManager;
import org.example.scoreboard.TeamSidebarManager;
import org.example.settings.SettingsManager;
import org.example.stats.PlayerStatsManager;
import org.example.storage.PluginDataStore;
import org.example.team.TeamData;
import org.example.team.TeamManager;
import org.example.util.LegacyBossBarUtil;

public class GameStateManager {

    /**
     * Chat prefix with '&' color codes already turned into section-sign codes, prepended to every
     * broadcast here.
     */
    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    /**
     * Real-time length of one game day: 20 * 60 * 1000 = 1,200,000 ms, shared by the day task, the
     * countdown and resetMatchTiming.
     */
    private static final long DAY_DURATION_MILLIS = 20 * 60 * 1000L;

    private final JavaPlugin plugin;
    private final SettingsManager settingsManager;
    private final FkSettingsCommand settingsCommand;
    private final TeamManager teamManager;
    private final KothManager kothManager;
    private PluginDataStore dataStore;
    private TeamSidebarManager teamSidebarManager;

    /**
     * Scheduled day/capture task; null when not scheduled, so cancelDayCycleTask can be called at
     * any time.
     */
    private BukkitTask dayCycleTask;
    private BukkitTask hudTask;
    /**
     * In every transition below, paused is only set true while running is true; stop and the
     * stopped restore clear both.
     */
    private boolean running;
    private boolean paused;
    /**
     * Wall-clock start, backdated by already-played time on restore; 0 means no match timing, so
     * played time reads as 0.
     */
    private long matchStartMillis;
    /**
     * Total length of finished pauses, subtracted from elapsed time in getEffectivePlayedMillis.
     */
    private long pausedAccumulatedMillis;
    /**
     * Time the clock was frozen, or 0 when it is not frozen; a non-zero value makes played time
     * and the day countdown stop moving.
     */
    private long pauseStartedMillis;
    /**
     * Wall-clock moment the next day begins; pushed forward by each finished day and by each pause
     * length on resume.
     */
    private long nextDayAtMillis;
    /**
     * Played time loaded from storage, used by restorePersistedState; setPersistedPlayedMillis
     * clamps negatives to 0.
     */
    private long persistedPlayedMillis;
    /**
     * Capture in progress per defending team id; at most one attacking team per defended base.
     */
    private final Map<Integer, BaseCaptureProgress> baseCaptureProgress = new ConcurrentHashMap<Integer, BaseCaptureProgress>();
    private PlayerStatsManager playerStatsManager;

    /**
     * Shared do-nothing action, so saveAction can be run anywhere without a null check.
     */
    private static final Runnable NO_OP = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable saveAction = NO_OP;

    private CapSidebarManager capSidebarManager;

    private GameplayCapListener gameplayCapListener;

    public void setCapSidebarManager(CapSidebarManager capSidebarManager) {
        this.capSidebarManager = capSidebarManager;
    }

    public void setGameplayCapListener(GameplayCapListener gameplayCapListener) {
        this.gameplayCapListener = gameplayCapListener;
    }

    /**
     * One running capture of a defended base: which team is attacking and when its timer began.
     */
    private static class BaseCaptureProgress {
        private final int attackingTeamId;
        /**
         * Not final, because resumeMatchTiming shifts it forward by the pause length so paused
         * time never counts toward a capture.
         */
        private long startedAtMillis;

        private BaseCaptureProgress(int attackingTeamId, long startedAtMillis) {
            this.attackingTeamId = attackingTeamId;
            this.startedAtMillis = startedAtMillis;
        }
    }

    public GameStateManager(JavaPlugin plugin, SettingsManager settingsManager, FkSettingsCommand settingsCommand,
                            TeamManager teamManager, KothManager kothManager) {
        this.plugin = plugin;
        this.settingsManager = settingsManager;
        this.settingsCommand = settingsCommand;
        this.teamManager = teamManager;
        this.kothManager = kothManager;
    }

    public void setDataStore(PluginDataStore dataStore) {
        this.dataStore = dataStore;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Produces one of the three strings that restorePersistedState reads back; "paused" is only
     * reported while running.
     */
    public String getPersistedState() {
        if (!running) {
            return "stopped";
        }
        return paused ? "paused" : "running";
    }

    /**
     * Matching is case-insensitive; any other value, including null, falls through to the stopped
     * branch, because equalsIgnoreCase(null) returns false.
     */
    public void restorePersistedState(String state) {
        if ("running".equalsIgnoreCase(state)) {
            this.running = true;
            this.paused = false;
            // Backdates the start by the saved played time, so the total and the next-day boundary
            // continue where they left off.
            resetMatchTiming(persistedPlayedMillis);
            removePauseEffects();
            ensureDayCycleTask();
            return;
        }
        if ("paused".equalsIgnoreCase(state)) {
            this.running = true;
            this.paused = true;
            resetMatchTiming(persistedPlayedMillis);
            // Set after resetMatchTiming zeroed it, so the clock is frozen at the saved played
            // time until resume.
            pauseStartedMillis = System.currentTimeMillis();
            ensureDayCycleTask();
            applyPauseEffects();
            return;
        }

        // Stopped state: timing is zeroed, so a later start or ensureDayCycleTask schedules a full
        // day from then.
        this.running = false;
        this.paused = false;
        clearMatchTiming();
        cancelDayCycleTask();
        removePauseEffects();
    }

    /**
     * A null action is replaced by NO_OP, keeping every saveAction.run() call valid.
     */
    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction == null ? NO_OP : saveAction;
    }

    public void setPlayerStatsManager(PlayerStatsManager playerStatsManager) {
        this.playerStatsManager = playerStatsManager;
    }

    public void setTeamSidebarManager(TeamSidebarManager teamSidebarManager) {
        this.teamSidebarManager = teamSidebarManager;
    }

    public void setPersistedPlayedMillis(long playedMillis) {
        this.persistedPlayedMillis = Math.max(0L, playedMillis);
    }

    /**
     * Returns the live played time, not the value set by setPersistedPlayedMillis, so a save
     * stores the current total.
     */
    public long getPersistedPlayedMillis() {
        return getEffectivePlayedMillis();
    }

    /**
     * Three cases: not running starts a fresh match, paused resumes it (and also puts everyone in
     * survival), running only sends a notice.
     */
    public void start(Player preferredStartPlayer) {
        if (!running) {
            running = true;
            paused = false;
            // The day is reset to 1 before applyDayToWorlds, so worlds take day-1 settings.
            settingsManager.setCurrentDay(1);
            settingsCommand.applyDayToWorlds();
            kothManager.resetKothSchedule();
            // Must come before ensureDayCycleTask: with 0 played ms the next day is set one full
            // day (1,200,000 ms) ahead, and the task keeps that value.
            resetMatchTiming(0L);
            removePauseEffects();
            ensureDayCycleTask();
            // Inventories are cleared before the loadout is handed out further down, so players
            // keep only loadout items.
            clearAllPlayersInventories();
            setSurvivalModeForAllPlayers();
            teleportPlayersToGameStartPoint(preferredStartPlayer);
            if (playerStatsManager != null) {
                playerStatsManager.resetAll();
            }
            // A new game starts everyone at 0 deaths; the save below writes the cleared counts.
            if (gameplayCapListener != null) {
                gameplayCapListener.setDeathCounts(null);
            }
            giveBaseLoadoutToTeamPlayers();
            // Turns the cap sidebar on for every player online at start; players who join later
            // are not covered here.
            if (capSidebarManager != null) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online != null && online.isOnline()) {
                        capSidebarManager.setEnabled(online, true);
                    }
                }
            }
            // Runs after all state is reset, so the save holds day 1, zero played time and cleared
            // stats.
            saveAction.run();
            Bukkit.broadcastMessage(PREFIX + ChatColor.GREEN + ChatColor.BOLD + "The game has started.");
            return;
        }

        if (paused) {
            paused = false;
            resumeMatchTiming();
            removePauseEffects();
            setSurvivalModeForAllPlayers();
            saveAction.run();
            Bukkit.broadcastMessage(PREFIX + ChatColor.GREEN + ChatColor.BOLD + "The game has resumed.");
            return;
        }

        // Reached only when running and not paused.
        Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "The game is already running.");
    }

    /**
     * Passing the guard needs running or paused; paused alone never occurs in the transitions
     * shown.
     */
    public void stop() {
        if (!running && !paused) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "The game is already stopped.");
            return;
        }
        // Must run while running is still true, because freezeMatchTiming returns early when
        // stopped; the frozen time keeps the total match time fixed after stop.
        freezeMatchTiming();
        running = false;
        paused = false;
        cancelDayCycleTask();
        // Unfinished captures are dropped, so a later match starts every base at 0%.
        baseCaptureProgress.clear();
        LegacyBossBarUtil.hideAll();
        removePauseEffects();
        saveAction.run();
        // Players are switched to adventure mode after the save, so the stored state already reads
        // stopped.
        setAdventureModeForAllPlayers();
        Bukkit.broadcastMessage(PREFIX + ChatColor.RED + ChatColor.BOLD + "The game has been stopped.");
    }

    public void pause() {
        if (!running) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Start the game first with /fk start.");
            return;
        }
        if (paused) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "The game is already paused.");
            return;
        }

        paused = true;
        freezeMatchTiming();
        // Bars are hidden once here; while paused, the day task skips capture ticks, so they are
        // not shown again until resume.
        LegacyBossBarUtil.hideAll();
        // Blinds every non-op player for the whole pause.
        applyPauseEffects();
        saveAction.run();
        Bukkit.broadcastMessage(PREFIX + ChatColor.GOLD + ChatColor.BOLD + "The game is now paused.");
    }

    public void resume() {
        if (!running) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Start the game first with /fk start.");
            return;
        }
        if (!paused) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "The game is not paused.");
            return;
        }

        paused = false;
        // Moves the next-day time and all capture starts forward by the pause length; e.g. a
        // 5-minute pause adds 300,000 ms to each.
        resumeMatchTiming();
        removePauseEffects();
        saveAction.run();
        Bukkit.broadcastMessage(PREFIX + ChatColor.GREEN + ChatColor.BOLD + "The game has resumed.");
    }

    /**
     * Formatted as HH:MM:SS of played time, frozen while paused or stopped.
     */
    public String getFormattedTotalMatchTime() {
        return formatDuration(getEffectivePlayedMillis());
    }

    /**
     * Stopped shows a full day (00:20:00); paused measures from the freeze moment, so the
     * countdown holds still.
     */
    public String getFormattedTimeUntilNextDay() {
        long remaining;
        if (!running) {
            remaining = DAY_DURATION_MILLIS;
        } else if (paused) {
            remaining = Math.max(0L, nextDayAtMillis - pauseStartedMillis);
        } else {
            remaining = Math.max(0L, nextDayAtMillis - System.currentTimeMillis());
        }
        return formatDuration(remaining);
    }

    /**
     * Cancels tasks and saves but leaves running and paused untouched, so getPersistedState still
     * reports the live state for a later restore.
     */
    public void shutdown() {
        cancelDayCycleTask();
        cancelHudTask();
        LegacyBossBarUtil.hideAll();
        removePauseEffects();
        saveAction.run();
    }

    /**
     * Calling this again replaces the old HUD task instead of adding a second one.
     */
    public void startHud() {
        cancelHudTask();
        // Refreshes once a second. The current KOTH king is always skipped, so their progress
        // bar is not overwritten. Otherwise, when stopped, a blank bar clears old text.
        hudTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (kothManager != null && kothManager.isActive() && kothManager.getCurrentKing() != null
                            && kothManager.getCurrentKing().equals(player)) {
                        continue;
                    }

                    // Stopped players get a single space rather than an empty text, so the blank
                    // message actually clears their action bar.
                    if (!running) {
                        sendActionBar(player, " ");
                        continue;
                    }

                    StringBuilder message = new StringBuilder();

                    if (settingsManager.isDayHudEnabled()) {
                        message.append(ChatColor.GOLD).append("Day: ")
                                .append(ChatColor.YELLOW).append(settingsManager.getCurrentDay());
                    }

                    // Pieces join with gray bars in base, KOTH, portal order, e.g. "Day: 3 | Base:
                    // ↑ 12m | KOTH: ← 40m".
                    if (settingsManager.isCompassEnabled()) {
                        String baseIndicator = getBaseIndicator(player);
                        String kothIndicator = getKothIndicator(player);
                        String netherPortalIndicator = getNetherPortalIndicator(player);
                        
                        String indicator = null;
                        // Base and KOTH are combined first; the portal part, only present in the
                        // Nether, is then appended to whatever exists.
                        if (baseIndicator != null && kothIndicator != null) {
                            indicator = ChatColor.AQUA + baseIndicator + ChatColor.DARK_GRAY + " | "
                                    + ChatColor.RED + kothIndicator;
                        } else if (kothIndicator != null) {
                            indicator = ChatColor.RED + kothIndicator;
                        } else if (baseIndicator != null) {
                            indicator = ChatColor.AQUA + baseIndicator;
                        }
                        
                        if (netherPortalIndicator != null) {
                            if (indicator != null) {
                                indicator = indicator + ChatColor.DARK_GRAY + " | " + ChatColor.GOLD + netherPortalIndicator;
                            } else {
                                indicator = ChatColor.GOLD + netherPortalIndicator;
                            }
                        }
                        
                        if (indicator != null) {
                            if (message.length() > 0) {
                                message.append(ChatColor.DARK_GRAY).append(" | ");
                            }
                            message.append(indicator);
                        }
                    }

                    // A player with both HUD parts off or no indicators gets a blank bar.
                    sendActionBar(player, message.length() == 0 ? " " : message.toString());
                }
            }
        }, 0L, 20L);
    }

    /**
     * Points to the nearest linked portal in the player's own Nether world; returns null outside
     * the Nether or when there are no links.
     */
    private String getNetherPortalIndicator(Player player) {
        if (gameplayCapListener == null) {
            return null;
        }

        World world = player.getWorld();
        // The HUD calls this for every player each second, so non-Nether players leave here before
        // the map is read.
        if (world == null || world.getEnvironment() != World.Environment.NETHER) {
            return null;
        }

        String worldName = world.getName();
        Map<String, Location> links = gameplayCapListener.getNetherPortalLinks();
        if (links == null || links.isEmpty()) {
            return null;
        }

        Location playerLocation = player.getLocation();
        Location nearestPortal = null;
        double nearestDistanceSquared = Double.MAX_VALUE;

        // The nearest portal is picked by 3D squared distance, which avoids a square root per
        // entry; links in other worlds are skipped by name.
        for (Map.Entry<String, Location> entry : links.entrySet()) {
            Location portalLoc = entry.getValue();
            if (portalLoc == null || portalLoc.getWorld() == null) {
                continue;
            }

            if (!portalLoc.getWorld().getName().equals(worldName)) {
                continue;
            }

            double distanceSquared = playerLocation.distanceSquared(portalLoc);
            if (distanceSquared < nearestDistanceSquared) {
                nearestDistanceSquared = distanceSquared;
                nearestPortal = portalLoc;
            }
        }

        if (nearestPortal == null) {
            return null;
        }

        double deltaX = nearestPortal.getX() - playerLocation.getX();
        double deltaZ = nearestPortal.getZ() - playerLocation.getZ();
        // The shown distance is horizontal only (X and Z), so height difference does not count.
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        int roundedDistance = (int) Math.round(distance);

        // Inside 2 blocks the direction is unstable and the HUD shows an up arrow with 0m.
        if (distance < 2.0) {
            return "Portal: \u2191 0m";
        }

        // Bukkit yaw 0 faces +Z, so the forward vector is (-sin, cos). atan2 of the left and
        // forward projections gives the signed angle to the target, where 0 means straight ahead.
        double yawRad = Math.toRadians(playerLocation.getYaw());
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double leftX = forwardZ;
        double leftZ = -forwardX;
        double invLength = 1.0 / distance;
        double targetNormX = deltaX * invLength;
        double targetNormZ = deltaZ * invLength;
        double forwardDot = targetNormX * forwardX + targetNormZ * forwardZ;
        double leftDot = targetNormX * leftX + targetNormZ * leftZ;
        double relativeAngle = Math.toDegrees(Math.atan2(leftDot, forwardDot));
        String arrow = this.getRelativeArrow(relativeAngle);
        return "Portal: " + arrow + " " + roundedDistance + "m";
    }

    /**
     * Returns null when the player has no team, the team has no base, or the player is in another
     * world than the base.
     */
    private String getBaseIndicator(Player player) {
        TeamData team = teamManager == null ? null : teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null || team.baseCenter == null || team.baseCenter.getWorld() == null) {
            return null;
        }

        Location playerLocation = player.getLocation();
        if (playerLocation.getWorld() == null || !playerLocation.getWorld().equals(team.baseCenter.getWorld())) {
            return null;
        }

        // Side effect: points the player's compass at their base on every HUD tick in which the
        // base is shown.
        player.setCompassTarget(team.baseCenter);

        double deltaX = team.baseCenter.getX() - playerLocation.getX();
        double deltaZ = team.baseCenter.getZ() - playerLocation.getZ();
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        int roundedDistance = (int) Math.round(distance);

        if (distance < 1.0) {
            return "Base: \u2191 0m";
        }

        // Example: yaw 0 gives forward (0, 1) and left (1, 0); a base 10 blocks away at delta (10,
        // 0) gives forwardDot 0 and leftDot 1, atan2(1, 0) = 90 degrees, which maps to the left
        // arrow.
        double yawRad = Math.toRadians(playerLocation.getYaw());
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double leftX = forwardZ;
        double leftZ = -forwardX;
        double invLength = 1.0 / distance;
        double targetNormX = deltaX * invLength;
        double targetNormZ = deltaZ * invLength;
        double forwardDot = targetNormX * forwardX + targetNormZ * forwardZ;
        double leftDot = targetNormX * leftX + targetNormZ * leftZ;
        double relativeAngle = Math.toDegrees(Math.atan2(leftDot, forwardDot));
        String arrow = this.getRelativeArrow(relativeAngle);

        return "Base: " + arrow + " " + roundedDistance + "m";
    }

    // Maps the angle between view direction and target (degrees) to one of eight arrows
    private String getRelativeArrow(double relativeAngle) {
        if (relativeAngle >= -22.5 && relativeAngle < 22.5) {
            return "\u2191";
        } else if (relativeAngle >= 22.5 && relativeAngle < 67.5) {
            return "\u2196";
        } else if (relativeAngle >= 67.5 && relativeAngle < 112.5) {
            return "\u2190";
        } else if (relativeAngle >= 112.5 && relativeAngle < 157.5) {
            return "\u2199";
        } else if (relativeAngle >= 157.5 || relativeAngle < -157.5) {
            return "\u2193";
        } else if (relativeAngle >= -157.5 && relativeAngle < -112.5) {
            return "\u2198";
        } else if (relativeAngle >= -112.5 && relativeAngle < -67.5) {
            return "\u2192";
        } else {
            return "\u2197";
        }
    }
    /**
     * Same math as the base indicator, aimed at the active KOTH zone center in the player's world.
     */
    private String getKothIndicator(Player player) {
        if (!kothManager.isActive() || kothManager.getZoneCenter() == null
                || kothManager.getZoneCenter().getWorld() == null) {
            return null;
        }

        Location playerLocation = player.getLocation();
        if (playerLocation.getWorld() == null || !playerLocation.getWorld().equals(kothManager.getZoneCenter().getWorld())) {
            return null;
        }

        // The HUD calls this after getBaseIndicator, so when both apply the compass ends up on the
        // KOTH center.
        player.setCompassTarget(kothManager.getZoneCenter());

        double deltaX = kothManager.getZoneCenter().getX() - playerLocation.getX();
        double deltaZ = kothManager.getZoneCenter().getZ() - playerLocation.getZ();
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        int roundedDistance = (int) Math.round(distance);

        if (distance < 1.0) {
            return "KOTH: \u2191 0m";
        }

        double yawRad = Math.toRadians(playerLocation.getYaw());
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double leftX = forwardZ;
        double leftZ = -forwardX;
        double invLength = 1.0 / distance;
        double targetNormX = deltaX * invLength;
        double targetNormZ = deltaZ * invLength;
        double forwardDot = targetNormX * forwardX + targetNormZ * forwardZ;
        double leftDot = targetNormX * leftX + targetNormZ * leftZ;
        double relativeAngle = Math.toDegrees(Math.atan2(leftDot, forwardDot));
        String arrow = this.getRelativeArrow(relativeAngle);

        return "KOTH: " + arrow + " " + roundedDistance + "m";
    }

    /**
     * Cancels any previous task first, so repeated calls never leave two day tasks running.
     */
    private void ensureDayCycleTask() {
        cancelDayCycleTask();

        // Only fills in a next-day time when none is set; times from resetMatchTiming are kept.
        if (nextDayAtMillis <= 0L) {
            nextDayAtMillis = System.currentTimeMillis() + DAY_DURATION_MILLIS;
        }

        // Turns the daylight rule on and sets overworld time to 0, the start of a Minecraft day,
        // aligning the visible sky with day one of the count.
        applyNaturalDayCycle(true);
        applyMinecraftTime(0L);

        // First run after 20 ticks, then every 20 ticks (about once a second).
        dayCycleTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // Paused or stopped ticks do nothing, so neither days nor captures advance then.
                if (!running || paused) return;

                long now = System.currentTimeMillis();
                // A loop rather than an if, so a long stall catches up every missed day, one
                // boundary per pass.
                while (now >= nextDayAtMillis) {
                    // Any running KOTH ends before the day changes; the new day may start another
                    // one below.
                    if (kothManager != null && kothManager.isActive()) {
                        kothManager.stopKoth();
                    }

                    int previousDay = settingsManager.getCurrentDay();
                    settingsManager.addDay(1);
                    // The new day count is saved before world settings and cap notices are
                    // applied.
                    saveAction.run();
                    settingsCommand.applyDayToWorlds();
                    settingsCommand.announceActivatedCaps(previousDay, settingsManager.getCurrentDay());
                    kothManager.startKothIfApplicable(settingsManager.getCurrentDay());
                    Bukkit.broadcastMessage(PREFIX + ChatColor.AQUA + "Day "
                            + settingsManager.getCurrentDay() + " has begun.");
                    // Adds a fixed day length to the old boundary rather than to now, so a late
                    // tick does not push later days back.
                    nextDayAtMillis += DAY_DURATION_MILLIS;
                    applyMinecraftTime(0L);
                }

                // Captures are checked every tick, after any day change.
                tickBaseCaptures(now);
            }
        }, 20L, 20L);
    }

    /**
     * Only normal overworlds are changed; Nether and End have no day cycle.
     */
    private void applyNaturalDayCycle(boolean enabled) {
        for (World world : Bukkit.getWorlds()) {
            if (world == null || world.getEnvironment() != World.Environment.NORMAL) continue;
            world.setGameRuleValue("doDaylightCycle", enabled ? "true" : "false");
        }
    }

    private void applyMinecraftTime(long minecraftTime) {
        for (World world : Bukkit.getWorlds()) {
            if (world == null || world.getEnvironment() != World.Environment.NORMAL) continue;
            world.setTime(minecraftTime);
        }
    }

    // Sends an action bar message through version-specific server classes via reflection (chat packet type 2)
    private void sendActionBar(Player player, String message) {
        if (player == null) {
            return;
        }

        try {
            // The server version is read from the fourth dotted part of the server class's package
            // name; if the name has fewer parts it becomes empty.
            String packageName = Bukkit.getServer().getClass().getPackage().getName();
            String[] parts = packageName.split("\\.");
            String version = parts.length > 3 ? parts[3] : "";

            Class<?> serializerClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent$ChatSerializer");
            Method serializeMethod = serializerClass.getMethod("a", String.class);
            // Builds a JSON chat component of plain text; the message is escaped so quotes in it
            // do not end the JSON string.
            Object component = serializeMethod.invoke(null, "{\"text\":\"" + escapeJson(message) + "\"}");

            Class<?> packetClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutChat");
            Constructor<?> packetCtor = packetClass.getConstructor(Class.forName("net.minecraft.server." + version + ".IChatBaseComponent"), byte.class);
            // Chat packet type 2 makes the client show the text above the hotbar instead of in
            // chat.
            Object packet = packetCtor.newInstance(component, (byte) 2);

            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
            Object craftPlayer = craftPlayerClass.cast(player);
            Method getHandle = craftPlayerClass.getMethod("getHandle");
            Object handle = getHandle.invoke(craftPlayer);

            // The handle's public playerConnection field is read to send the packet; any failure
            // along the reflection chain is ignored, so no action bar is shown then.
            Field connectionField = handle.getClass().getField("playerConnection");
            Object connection = connectionField.get(handle);
            Method sendPacket = connection.getClass().getMethod("sendPacket", Class.forName("net.minecraft.server." + version + ".Packet"));
            sendPacket.invoke(connection, packet);
        } catch (Throwable ignored) {
        }
    }

    private String escapeJson(String text) {
        if (text == null) return "";
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled; e.g.
        // a"b becomes a\"b.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Called once per second by the day task; keeps baseCaptureProgress in step with who stands in
     * each capture zone and shows progress bars.
     */
    private void tickBaseCaptures(long now) {
        if (teamManager == null) {
            LegacyBossBarUtil.hideAll();
            return;
        }
        // With TNT capping off, all progress is dropped and all bars hidden every tick.
        if (!settingsManager.isTntCapEnabled()) {
            baseCaptureProgress.clear();
            LegacyBossBarUtil.hideAll();
            return;
        }

        // Settings are clamped: a capture takes at least 1000 ms and needs at least one attacker.
        long captureDurationMillis = Math.max(1000L, settingsManager.getBaseCaptureTimeSeconds() * 1000L);
        int requiredPlayers = Math.max(1, settingsManager.getBaseCaptureRequiredPlayers());
        // Collects players who got a bar this tick; everyone else's bar is hidden at the end.
        Set<UUID> activeBars = new HashSet<UUID>();

        for (TeamData defendingTeam : teamManager.getTeams().values()) {
            if (defendingTeam == null || defendingTeam.baseCenter == null || defendingTeam.baseCenter.getWorld() == null
                    || defendingTeam.baseRadius <= 0) {
                // A null team entry is removed under key -1.
                baseCaptureProgress.remove(defendingTeam == null ? -1 : defendingTeam.id);
                continue;
            }

            TeamManager.CaptureBounds bounds = teamManager.getCaptureBounds(defendingTeam);
            if (bounds == null) {
                baseCaptureProgress.remove(defendingTeam.id);
                continue;
            }
            Integer teamKey = Integer.valueOf(defendingTeam.id);

            // Enemy players in the zone are grouped by team, so a capture is tied to one team's
            // numbers, not a mixed crowd.
            BaseCaptureProgress progress = baseCaptureProgress.get(teamKey);
            Map<Integer, List<Player>> attackersByTeam = findEnemyPlayersInCaptureZoneByTeam(defendingTeam, bounds);
            TeamData attackerTeam = null;

            if (progress != null) {
                attackerTeam = teamManager.getTeams().get(Integer.valueOf(progress.attackingTeamId));
                if (attackerTeam != null) {
                    List<Player> activeAttackers = attackersByTeam.get(Integer.valueOf(attackerTeam.id));
                    // The current attacker loses its claim when it drops below the required count;
                    // its elapsed time is discarded.
                    if (activeAttackers == null || activeAttackers.size() < requiredPlayers) {
                        attackerTeam = null;
                    }
                }

                if (attackerTeam == null) {
                    // Another team that meets the count takes over with a fresh start time; if
                    // none does, the progress is removed.
                    attackerTeam = selectEligibleAttackerTeam(attackersByTeam, requiredPlayers);
                    if (attackerTeam == null) {
                        baseCaptureProgress.remove(teamKey);
                        continue;
                    }
                    progress = new BaseCaptureProgress(attackerTeam.id, now);
                    baseCaptureProgress.put(teamKey, progress);
                }
            } else {
                // With no capture running, the first eligible team starts one at the current time.
                attackerTeam = selectEligibleAttackerTeam(attackersByTeam, requiredPlayers);
                if (attackerTeam == null) {
                    baseCaptureProgress.remove(teamKey);
                    continue;
                }
                progress = new BaseCaptureProgress(attackerTeam.id, now);
                baseCaptureProgress.put(teamKey, progress);
            }

            // Drops the progress if the chosen team has nobody in the zone this tick.
            List<Player> activeAttackers = attackersByTeam.get(Integer.valueOf(attackerTeam.id));
            if (activeAttackers == null || activeAttackers.isEmpty()) {
                baseCaptureProgress.remove(teamKey);
                continue;
            }

            // Example: a 60 s capture that began 15,000 ms ago gives ratio 0.25 and 25%; the ratio
            // is capped at 1.0.
            double ratio = Math.min(1.0, (double)(now - progress.startedAtMillis) / captureDurationMillis);
            int percent = (int) Math.round(ratio * 100.0);
            String title = ChatColor.RED + "Capturing " + teamManager.getTeamChatColor(defendingTeam.color) + defendingTeam.name
                    + ChatColor.RED + " " + percent + "%";

            for (Player attacker : activeAttackers) {
                activeBars.add(attacker.getUniqueId());
                LegacyBossBarUtil.show(attacker, title, ratio);
            }

            // On completion the base is removed (center null, radius 0), and its cached bounds are
            // cleared so later checks do not use the old area.
            if (now - progress.startedAtMillis >= captureDurationMillis) {
                defendingTeam.baseCenter = null;
                defendingTeam.baseRadius = 0;
                teamManager.invalidateCaptureBounds(defendingTeam.id);
                baseCaptureProgress.remove(teamKey);
                saveAction.run();
                // The first attacker in the zone list gets the capture stat and is named in the
                // broadcast.
                Player captureRepresentative = activeAttackers.get(0);
                String capturerName = captureRepresentative.getName();
                if (playerStatsManager != null) {
                    playerStatsManager.addBaseCaptured(captureRepresentative.getUniqueId());
                }
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online != null && online.isOnline()) {
                        online.playSound(online.getLocation(), Sound.WITHER_SPAWN, 10.0f, 1.0f);
                    }
                }
                Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Team "
                    + teamManager.getTeamChatColor(defendingTeam.color) + defendingTeam.name
                    + ChatColor.RED + " has been eliminated by " + teamManager.getTeamChatColor(attackerTeam.color)
                    + attackerTeam.name + ChatColor.RED + " (" + capturerName + ").");

                // A win is only declared once exactly one team still has a base.
                TeamData winnerTeam = findLastTeamWithBase();
                if (winnerTeam != null) {
                    awardGameWin(winnerTeam);
                    Bukkit.broadcastMessage(PREFIX + teamManager.getTeamChatColor(winnerTeam.color)
                            + winnerTeam.name + ChatColor.GREEN + " has won the game!");
                    // stop() clears all progress and hides every bar, so the method returns
                    // without visiting the rest of the teams.
                    stop();
                    return;
                }
            }
        }

        LegacyBossBarUtil.hideAllExcept(activeBars);
    }

    /**
     * Gathers online, living players of other teams whose location is inside the bounds, keyed by
     * their team id; teamless players are left out.
     */
    private Map<Integer, List<Player>> findEnemyPlayersInCaptureZoneByTeam(TeamData defendingTeam,
                                                                            TeamManager.CaptureBounds bounds) {
        Map<Integer, List<Player>> attackersByTeam = new HashMap<Integer, List<Player>>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null || !online.isOnline() || online.isDead()) {
                continue;
            }

            TeamData playerTeam = teamManager.getTeamByPlayer(online.getUniqueId());
            if (playerTeam == null || playerTeam.id == defendingTeam.id) {
                continue;
            }

            if (teamManager.isInsideCaptureBounds(online.getLocation(), bounds)) {
                List<Player> attackers = attackersByTeam.get(Integer.valueOf(playerTeam.id));
                if (attackers == null) {
                    attackers = new ArrayList<Player>();
                    attackersByTeam.put(Integer.valueOf(playerTeam.id), attackers);
                }
                attackers.add(online);
            }
        }
        return attackersByTeam;
    }

    /**
     * Returns the first team in map order with at least minPlayers in the zone; HashMap iteration
     * order is not fixed, so among several eligible teams the pick is arbitrary.
     */
    private TeamData selectEligibleAttackerTeam(Map<Integer, List<Player>> attackersByTeam, int minPlayers) {
        for (Map.Entry<Integer, List<Player>> entry : attackersByTeam.entrySet()) {
            List<Player> attackers = entry.getValue();
            if (attackers != null && attackers.size() >= minPlayers) {
                return teamManager.getTeams().get(entry.getKey());
            }
        }
        return null;
    }

    /**
     * A base counts when it has a center in a loaded world and a radius above 0, the same test
     * tickBaseCaptures uses.
     */
    private TeamData findLastTeamWithBase() {
        TeamData candidate = null;
        int aliveBases = 0;
        for (TeamData team : teamManager.getTeams().values()) {
            if (team == null || team.baseCenter == null || team.baseCenter.getWorld() == null || team.baseRadius <= 0) {
                continue;
            }
            aliveBases++;
            candidate = team;
            // Returns as soon as a second base is found, because no winner is possible then.
            if (aliveBases > 1) {
                return null;
            }
        }
        return aliveBases == 1 ? candidate : null;
    }

    /**
     * Credits a win to every non-null member id of the team, online or not.
     */
    private void awardGameWin(TeamData winnerTeam) {
        if (playerStatsManager == null || winnerTeam == null) {
            return;
        }

        for (UUID memberId : winnerTeam.members) {
            if (memberId != null) {
                playerStatsManager.addGameWon(memberId);
            }
        }
    }

    private void cancelDayCycleTask() {
        if (dayCycleTask != null) {
            dayCycleTask.cancel();
            dayCycleTask = null;
        }
    }

    private void cancelHudTask() {
        if (hudTask != null) {
            hudTask.cancel();
            hudTask = null;
        }
    }

    private void applyPauseEffects() {
        // Blindness with Integer.MAX_VALUE ticks lasts until removed; the true passed to
        // addPotionEffect forces it over any existing blindness.
        PotionEffect blind = new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Ops are left able to see during a pause.
            if (player.isOp()) continue;

            player.addPotionEffect(blind, true);
        }
    }

    /**
     * Removes every blindness effect, including ones not caused by a pause.
     */
    private void removePauseEffects() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        }
    }

    private void clearAllPlayersInventories() {
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.getInventory().clear();
            // A null array clears the armor slots; updateInventory then resends the emptied
            // inventory to the client.
            onlinePlayer.getInventory().setArmorContents(null);
            onlinePlayer.updateInventory();
        }
    }

    private void setGameModeForAllPlayers(GameMode gameMode) {
        if (gameMode == null) {
            return;
        }

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                continue;
            }
            onlinePlayer.setGameMode(gameMode);
        }
    }

    private void setAdventureModeForAllPlayers() {
        setGameModeForAllPlayers(GameMode.ADVENTURE);
    }

    private void setSurvivalModeForAllPlayers() {
        setGameModeForAllPlayers(GameMode.SURVIVAL);
    }

    /**
     * Public hook that puts everyone in adventure mode whenever no match is running.
     */
    public void enforceAdventureModeWhenStopped() {
        if (!running) {
            setAdventureModeForAllPlayers();
        }
    }

    /**
     * The target is chosen in order: stored game start location, the starting player's position,
     * then the first world's spawn; with no worlds nothing happens.
     */
    private void teleportPlayersToGameStartPoint(Player preferredStartPlayer) {
        Location target = null;
        if (dataStore != null) {
            target = dataStore.getGameStartLocation();
        }
        if (target == null || target.getWorld() == null) {
            if (preferredStartPlayer != null && preferredStartPlayer.getWorld() != null) {
                target = preferredStartPlayer.getLocation().clone();
            } else {
                if (Bukkit.getWorlds().isEmpty()) {
                    return;
                }
                target = Bukkit.getWorlds().get(0).getSpawnLocation().clone();
            }
        }

        // Adds half a block on X and Z, which puts a block-corner location in the middle of its
        // block.
        target = target.clone().add(0.5, 0.0, 0.5);

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            onlinePlayer.teleport(target);
            // A bed spawn is set only for players without one, and forced so no bed is required.
            if (onlinePlayer.getBedSpawnLocation() == null) {
                onlinePlayer.setBedSpawnLocation(target, true);
            }
        }

        // The world spawn is moved to the start point; any exception from this is ignored.
        try {
            target.getWorld().setSpawnLocation(target.getBlockX(), target.getBlockY(), target.getBlockZ());
        } catch (Exception ignored) {
        }
    }

    /**
     * Backdates the start and places the next day boundary to match the played time; e.g.
     * 3,000,000 ms played leaves a remainder of 600,000, so the next day comes in 600,000 ms; 0
     * played gives a full day.
     */
    private void resetMatchTiming(long initialPlayedMillis) {
        long now = System.currentTimeMillis();
        long safeInitialPlayedMillis = Math.max(0L, initialPlayedMillis);
        matchStartMillis = now - safeInitialPlayedMillis;
        pausedAccumulatedMillis = 0L;
        pauseStartedMillis = 0L;
        long remainder = safeInitialPlayedMillis % DAY_DURATION_MILLIS;
        long nextDayDelay = remainder == 0L ? DAY_DURATION_MILLIS : DAY_DURATION_MILLIS - remainder;
        nextDayAtMillis = now + nextDayDelay;
        persistedPlayedMillis = safeInitialPlayedMillis;
    }

    /**
     * Zeroing nextDayAtMillis makes the next ensureDayCycleTask schedule a full day from then.
     */
    private void clearMatchTiming() {
        matchStartMillis = 0L;
        pausedAccumulatedMillis = 0L;
        pauseStartedMillis = 0L;
        nextDayAtMillis = 0L;
    }

    /**
     * Idempotent: an existing freeze is kept, and nothing happens when no match is running.
     */
    private void freezeMatchTiming() {
        if (pauseStartedMillis > 0L || !running) {
            return;
        }

        pauseStartedMillis = System.currentTimeMillis();
    }

    /**
     * Does nothing when the clock is not frozen; otherwise the pause length moves the total, the
     * day boundary and all capture starts.
     */
    private void resumeMatchTiming() {
        if (pauseStartedMillis <= 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        long pausedDuration = Math.max(0L, now - pauseStartedMillis);
        pausedAccumulatedMillis += pausedDuration;
        nextDayAtMillis += pausedDuration;
        for (BaseCaptureProgress progress : baseCaptureProgress.values()) {
            progress.startedAtMillis += pausedDuration;
        }
        pauseStartedMillis = 0L;
    }

    /**
     * Example: start at T, 2 minutes of finished pauses and now at T+10 min gives 8 minutes; while
     * frozen the freeze time stands in for now.
     */
    private long getEffectivePlayedMillis() {
        if (matchStartMillis <= 0L) {
            return 0L;
        }

        long now = System.currentTimeMillis();
        long referenceTime = pauseStartedMillis > 0L ? pauseStartedMillis : now;
        long elapsed = referenceTime - matchStartMillis - pausedAccumulatedMillis;
        return Math.max(0L, elapsed);
    }

    /**
     * Hours are not wrapped at 24; e.g. 3,725,000 ms becomes 3725 s and "01:02:05".
     */
    private String formatDuration(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Only players in a team get the loadout; each item is cloned, so players never share the
     * settings' ItemStack.
     */
    private void giveBaseLoadoutToTeamPlayers() {
        List<ItemStack> loadoutItems = settingsManager.getBaseLoadoutItems();
        if (loadoutItems.isEmpty()) {
            return;
        }

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            TeamData team = teamManager.getTeamByPlayer(onlinePlayer.getUniqueId());
            if (team == null) {
                continue;
            }

            for (ItemStack item : loadoutItems) {
                if (item == null || item.getType() == null) {
                    continue;
                }
                // addItem returns whatever did not fit, and those stacks are dropped at the
                // player's feet so nothing is lost.
                java.util.Map<Integer, org.bukkit.inventory.ItemStack> overflow = onlinePlayer.getInventory()
                        .addItem(new org.bukkit.inventory.ItemStack[] { item.clone() });
                for (org.bukkit.inventory.ItemStack left : overflow.values()) {
                    onlinePlayer.getWorld().dropItemNaturally(onlinePlayer.getLocation(), left);
                }
            }
        }
    }

}
