/*
 * Gives opted-in players a private scoreboard whose sidebar shows the current day, the time until
 * the next day, and whether each cap day (nether, end, PvP, assault) has been reached. A repeating
 * task rebuilds these boards once a second. Enabling a viewer also sets an override in
 * TeamSidebarManager, so its own per-second refresh skips that player. Disabling clears the
 * override and moves the player back to the main scoreboard. The viewer set and the per-player
 * board map are keyed by UUID and pruned when a viewer goes offline. Each rebuild also registers
 * teams and the optional health objective, so names and hearts look the same as on the other
 * boards.
 */
package org.example.scoreboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.example.game.GameStateManager;
import org.example.settings.SettingsManager;
import org.example.team.TeamData;
import org.example.team.TeamManager;

public class CapSidebarManager {

    private static final String OBJECTIVE_NAME = "fkcapside";

    private final JavaPlugin plugin;
    private final SettingsManager settingsManager;
    private final TeamManager teamManager;
    private final TeamSidebarManager teamSidebarManager;
    private final GameStateManager gameStateManager;

    /**
     * Players who opted in; membership decides what toggle returns and which players updateAll
     * refreshes.
     */
    private final Set<UUID> enabledViewers = new HashSet<UUID>();
    /**
     * One board per viewer, reused, so each tick clears and refills the same board instead of
     * creating a new one.
     */
    private final Map<UUID, Scoreboard> scoreboards = new HashMap<UUID, Scoreboard>();

    /**
     * The repeating refresh task, or null while stopped.
     */
    private BukkitTask task;

    public CapSidebarManager(JavaPlugin plugin, SettingsManager settingsManager, TeamManager teamManager,
                             TeamSidebarManager teamSidebarManager, GameStateManager gameStateManager) {
        this.plugin = plugin;
        this.settingsManager = settingsManager;
        this.teamManager = teamManager;
        this.teamSidebarManager = teamSidebarManager;
        this.gameStateManager = gameStateManager;
    }

    /**
     * Flips the player's state and returns the new one: a player not yet in enabledViewers is
     * enabled and true is returned; otherwise the player is disabled and false is returned.
     */
    public boolean toggle(Player player) {
        if (player == null) {
            return false;
        }
        boolean enabled = !enabledViewers.contains(player.getUniqueId());
        setEnabled(player, enabled);
        return enabled;
    }

    public void setEnabled(Player player, boolean enabled) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        if (enabled) {
            enabledViewers.add(playerId);
            if (teamSidebarManager != null) {
                // The override is set before the first update so TeamSidebarManager's next tick
                // does not replace this board.
                teamSidebarManager.setSidebarOverride(playerId, true);
            }
            updatePlayerBoard(player);
            return;
        }

        enabledViewers.remove(playerId);
        // Dropping the cached board means a later enable starts from a fresh one.
        scoreboards.remove(playerId);
        if (teamSidebarManager != null) {
            teamSidebarManager.setSidebarOverride(playerId, false);
            Scoreboard mainScoreboard = teamSidebarManager.getMainScoreboard();
            // An offline player's scoreboard is not touched here.
            if (mainScoreboard != null && player.isOnline()) {
                player.setScoreboard(mainScoreboard);
            }
        }
    }

    public boolean isEnabled(UUID playerId) {
        return playerId != null && enabledViewers.contains(playerId);
    }

    public void start() {
        // Stopping first keeps repeated start calls from leaving two timers running; note that it
        // also disables every current viewer.
        stop();
        task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                updateAll();
            }
        }, 0L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        // Loops over a copy because setEnabled removes entries from enabledViewers during the
        // loop, which would otherwise throw ConcurrentModificationException.
        for (UUID viewerId : new HashSet<UUID>(enabledViewers)) {
            Player player = Bukkit.getPlayer(viewerId);
            if (player != null) {
                setEnabled(player, false);
            }
        }

        // Also drops viewers who were offline and so were skipped above.
        enabledViewers.clear();
        scoreboards.clear();
    }

    private void updateAll() {
        // Loops over a copy because offline viewers are removed inside the loop.
        for (UUID viewerId : new HashSet<UUID>(enabledViewers)) {
            Player player = Bukkit.getPlayer(viewerId);
            if (player == null || !player.isOnline()) {
                // A viewer who logged out is dropped completely and comes back with the cap
                // sidebar off; clearing the override hands them back to TeamSidebarManager.
                enabledViewers.remove(viewerId);
                scoreboards.remove(viewerId);
                if (teamSidebarManager != null) {
                    teamSidebarManager.setSidebarOverride(viewerId, false);
                }
                continue;
            }
            updatePlayerBoard(player);
        }
    }

    private void updatePlayerBoard(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        ScoreboardManager scoreboardManager = Bukkit.getScoreboardManager();
        if (scoreboardManager == null) {
            return;
        }

        Scoreboard board = scoreboards.get(player.getUniqueId());
        if (board == null) {
            board = scoreboardManager.getNewScoreboard();
            scoreboards.put(player.getUniqueId(), board);
        }

        rebuildBoard(board, player);
        // setScoreboard runs on every tick, which also takes the player back if some other code
        // swapped their board in the meantime.
        player.setScoreboard(board);
    }

    private void rebuildBoard(Scoreboard board, Player viewer) {
        if (board == null || viewer == null) {
            return;
        }

        // Loops over a copy because unregistering changes the board's team set; all old teams must
        // go, since registerNewTeam throws when a name already exists.
        for (Team oldTeam : new ArrayList<Team>(board.getTeams())) {
            oldTeam.unregister();
        }

        // Keep team coloring/name behavior consistent with sidebar.
        for (Map.Entry<Integer, TeamData> entry : teamManager.getTeams().entrySet()) {
            TeamData teamData = entry.getValue();
            String teamName = "cap_t" + entry.getKey();
            Team scoreboardTeam = board.registerNewTeam(teamName);
            if (settingsManager.isColoredNamesEnabled()) {
                // The prefix is only the team's colour code, so member names take the team colour.
                scoreboardTeam.setPrefix(teamManager.getTeamChatColor(teamData.color) + "");
            }
            scoreboardTeam.setDisplayName(teamData.name);
            scoreboardTeam.setCanSeeFriendlyInvisibles(true);
            scoreboardTeam.setAllowFriendlyFire(settingsManager.isFriendlyFireEnabled());

            for (UUID playerId : teamData.members) {
                Player member = Bukkit.getPlayer(playerId);
                if (member != null && member.isOnline()) {
                    scoreboardTeam.addEntry(member.getName());
                }
            }
        }

        // Always removed first and added again only while the setting is on, so turning the
        // setting off removes the hearts on the next tick.
        Objective health = board.getObjective("fkhealth");
        if (health != null) {
            health.unregister();
        }
        if (settingsManager.isHealthBelowNameEnabled()) {
            health = board.registerNewObjective("fkhealth", "health");
            health.setDisplaySlot(DisplaySlot.BELOW_NAME);
            health.setDisplayName(ChatColor.RED + "❤");
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online != null && online.isOnline()) {
                    // Health is cut to an int, so 19.5 shows as 19.
                    health.getScore(online.getName()).setScore((int) online.getHealth());
                }
            }
        }

        // Sidebar lines are keyed by their text, so the old objective is dropped every time;
        // otherwise a changed line, such as a new countdown, would leave the stale line behind.
        Objective old = board.getObjective(OBJECTIVE_NAME);
        if (old != null) {
            old.unregister();
        }

        Objective objective = board.registerNewObjective(OBJECTIVE_NAME, "dummy");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        objective.setDisplayName(ChatColor.RED + "Caps");

        int currentDay = settingsManager.getCurrentDay();
        List<String> lines = new ArrayList<String>();
        lines.add(makeDayLine("Day", currentDay));
        // When no game is running, the countdown shows the fixed text 00:20:00.
        String nextDay = (gameStateManager != null && gameStateManager.isRunning())
                ? gameStateManager.getFormattedTimeUntilNextDay()
                : "00:20:00";
        lines.add(ChatColor.GRAY + "Next day: " + ChatColor.AQUA + nextDay);
        lines.add(makeCapLine("Nether cap", settingsManager.getNetherCapDay(), currentDay));
        lines.add(makeCapLine("End cap", settingsManager.getEndCapDay(), currentDay));
        lines.add(makeCapLine("PvP cap", settingsManager.getPvpCapDay(), currentDay));
        lines.add(makeCapLine("Assault cap", settingsManager.getTntCapDay(), currentDay));

        // Scores count down from the line count so the lines show in list order: with six lines,
        // Day gets 6 and Assault cap gets 1, and the sidebar lists the highest score first.
        int score = lines.size();
        for (String line : lines) {
            objective.getScore(line).setScore(score--);
        }
    }

    /**
     * A cap day of zero or less counts as no cap and shows a tick. Otherwise the tick appears once
     * currentDay reaches the cap day: with capDay 3, day 2 shows a red 3 and day 3 shows the tick.
     */
    private String makeCapLine(String label, int capDay, int currentDay) {
        if (capDay <= 0) {
            return ChatColor.GRAY + label + ": " + ChatColor.GREEN + "✓" + ChatColor.RESET + ChatColor.GREEN;
        }
        if (currentDay >= capDay) {
            return ChatColor.GRAY + label + ": " + ChatColor.GREEN + "✓" + ChatColor.RESET + ChatColor.GREEN;
        }
        return ChatColor.GRAY + label + ": " + ChatColor.RED + capDay;
    }

    private String makeDayLine(String label, int currentDay) {
        return ChatColor.GRAY + label + ": " + ChatColor.YELLOW + currentDay;
    }
}
