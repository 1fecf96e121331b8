/*
 * Keeps player name colours, team settings and below-name health in step with TeamManager's teams.
 * start creates a shared main scoreboard holding the teams and runs a task once a second that
 * rebuilds it. The task then gives each online player a newly built personal board, except players
 * who have a capture board or a sidebar override. showCaptureProgress moves a capturing player
 * onto a cached board whose "Base Capture" sidebar shows the percent, a five-segment bar and the
 * defending team. The clear methods drop that board and return the player to the main scoreboard.
 * captureScoreboards and sidebarOverrides together decide which board each player sees.
 */
package org.example.scoreboard;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.example.settings.SettingsManager;
import org.example.team.TeamData;
import org.example.team.TeamManager;

public class TeamSidebarManager {

    private static final String HEALTH_OBJECTIVE_NAME = "tr0nfkhealth";
    private static final String CAPTURE_OBJECTIVE_NAME = "capturebar";

    private final JavaPlugin plugin;
    private final TeamManager teamManager;
    private final SettingsManager settingsManager;

    private BukkitTask task;
    /**
     * Created in start and null until then, which makes updateAllPlayers, updateTeams and the
     * clear methods skip their main-board work.
     */
    private Scoreboard mainScoreboard;
    private Objective healthObjective;
    /**
     * Players currently shown a capture bar, each with a board that is reused across calls;
     * updateAllPlayers skips every player listed here.
     */
    private final Map<UUID, Scoreboard> captureScoreboards = new HashMap<UUID, Scoreboard>();
    /**
     * Players whose board another manager controls, such as CapSidebarManager's cap sidebar;
     * updateAllPlayers skips them too.
     */
    private final Set<UUID> sidebarOverrides = new HashSet<UUID>();

    public TeamSidebarManager(JavaPlugin plugin, TeamManager teamManager, SettingsManager settingsManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.settingsManager = settingsManager;
    }

    public void start() {
        // Stopping first keeps a restart from leaving two timers running, and each start replaces
        // the main scoreboard with a new one.
        stop();
        ScoreboardManager scoreboardManager = Bukkit.getScoreboardManager();
        if (scoreboardManager != null) {
            mainScoreboard = scoreboardManager.getNewScoreboard();
            updateTeams();
        }

        task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                updateAllPlayers();
            }
        }, 0L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // An empty keep set clears every capture board and moves those online players back to the
        // main board; mainScoreboard and sidebarOverrides are kept.
        clearCaptureProgressExcept(Collections.<UUID>emptySet());
    }

    /**
     * Rebuilds the main board's teams at once instead of waiting for the next tick.
     */
    public void refreshTeams() {
        updateTeams();
    }

    public Scoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    public void setSidebarOverride(UUID playerId, boolean enabled) {
        if (playerId == null) {
            return;
        }
        if (enabled) {
            sidebarOverrides.add(playerId);
        } else {
            sidebarOverrides.remove(playerId);
        }
    }

    private void updateAllPlayers() {
        if (mainScoreboard == null) {
            return;
        }

        updateTeams();

        for (Player player : Bukkit.getOnlinePlayers()) {
            // A capture board takes precedence over the regular personal board.
            if (captureScoreboards.containsKey(player.getUniqueId())) {
                continue;
            }
            if (sidebarOverrides.contains(player.getUniqueId())) {
                continue;
            }

            // Team membership is read here only to decide below whether health is shown.
            boolean inTeam = teamManager.getTeamByPlayer(player.getUniqueId()) != null;
            ScoreboardManager scoreboardManager = Bukkit.getScoreboardManager();
            if (scoreboardManager == null) {
                continue;
            }
            // A new board is built for each player on every tick; unlike capture boards, these are
            // not cached.
            Scoreboard personal = scoreboardManager.getNewScoreboard();

            for (Map.Entry<Integer, TeamData> entry : teamManager.getTeams().entrySet()) {
                TeamData teamData = entry.getValue();
                // Team names are "t" plus the team key, the same names used on the main and
                // capture boards.
                Team sbTeam = personal.registerNewTeam("t" + entry.getKey());

                if (settingsManager.isColoredNamesEnabled()) {
                    sbTeam.setPrefix(teamManager.getTeamChatColor(teamData.color) + "");
                }
                sbTeam.setDisplayName(teamData.name);
                sbTeam.setCanSeeFriendlyInvisibles(true);
                sbTeam.setAllowFriendlyFire(settingsManager.isFriendlyFireEnabled());

                for (UUID memberId : teamData.members) {
                    Player member = Bukkit.getPlayer(memberId);
                    if (member != null && member.isOnline()) {
                                sbTeam.addEntry(member.getName());
                    }
                }
            }

            // Players not in a team always see hearts; team members see them only while the
            // setting is on. With the setting off, an unteamed player sees hearts and a team
            // member does not.
            boolean showHealth = !inTeam || settingsManager.isHealthBelowNameEnabled();
            if (showHealth) {
                Objective personalHealth = personal.registerNewObjective(HEALTH_OBJECTIVE_NAME, "health");
                personalHealth.setDisplaySlot(DisplaySlot.BELOW_NAME);
                personalHealth.setDisplayName(ChatColor.RED + "❤");
                for (Player other : Bukkit.getOnlinePlayers()) {
                    // Covers every online player, including the viewer, with health cut to an int.
                    personalHealth.getScore(other.getName()).setScore((int) other.getHealth());
                }
            }

            // This replaces whatever board the player had, including the main scoreboard.
            player.setScoreboard(personal);
        }

        // Runs once, after all players have been handled.
        teamManager.updatePlayerDisplayNames();
    }

    private void updateTeams() {
        if (mainScoreboard == null) {
            return;
        }

        // Remove old teams and rebuild so team membership is always accurate/consistent.
        for (Team team : mainScoreboard.getTeams()) {
            team.unregister();
        }

        // Team names are reused from the removed teams; registerNewTeam throws if a name is still
        // registered, which is why every old team is removed first.
        for (Map.Entry<Integer, TeamData> entry : teamManager.getTeams().entrySet()) {
            TeamData teamData = entry.getValue();

            Team scoreboardTeam = mainScoreboard.registerNewTeam("t" + entry.getKey());

            if (settingsManager.isColoredNamesEnabled()) {
                scoreboardTeam.setPrefix(teamManager.getTeamChatColor(teamData.color) + "");
            }
            scoreboardTeam.setDisplayName(teamData.name);
            scoreboardTeam.setCanSeeFriendlyInvisibles(true);
            scoreboardTeam.setAllowFriendlyFire(settingsManager.isFriendlyFireEnabled());

            // Entries are names and only online members are added, so a member who logs in is
            // added on the next rebuild.
            for (UUID playerId : teamData.members) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                    scoreboardTeam.addEntry(player.getName());
                }
            }
        }
    }

    /**
     * The percent is clamped to 0..100 before drawing, so 130 shows as 100%; repeated calls during
     * one capture reuse the same cached board.
     */
    public void showCaptureProgress(Player capturer, TeamData defendingTeam, int percent) {
        if (capturer == null || !capturer.isOnline()) {
            return;
        }

        ScoreboardManager scoreboardManager = Bukkit.getScoreboardManager();
        if (scoreboardManager == null) {
            return;
        }

        Scoreboard board = captureScoreboards.get(capturer.getUniqueId());
        if (board == null) {
            board = scoreboardManager.getNewScoreboard();
            captureScoreboards.put(capturer.getUniqueId(), board);
        }

        rebuildCaptureBoard(board, defendingTeam, Math.max(0, Math.min(100, percent)));
        // From now on updateAllPlayers skips this player until a clear method removes the entry.
        capturer.setScoreboard(board);
    }

    /**
     * The entry is removed even for an offline player; the board is switched only if the player is
     * online and the main board exists.
     */
    public void clearCaptureProgress(Player player) {
        if (player == null) {
            return;
        }
        captureScoreboards.remove(player.getUniqueId());
        if (mainScoreboard != null && player.isOnline()) {
            player.setScoreboard(mainScoreboard);
        }
    }

    /**
     * A null keep set clears everyone. The loop runs over a copy because entries are removed
     * inside it. Passing the players still capturing ends every other capture bar in one call.
     */
    public void clearCaptureProgressExcept(Set<UUID> keepPlayers) {
        Set<UUID> toRemove = new HashSet<UUID>(captureScoreboards.keySet());
        for (UUID playerId : toRemove) {
            if (keepPlayers != null && keepPlayers.contains(playerId)) {
                continue;
            }
            captureScoreboards.remove(playerId);
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline() && mainScoreboard != null) {
                player.setScoreboard(mainScoreboard);
            }
        }
    }

    private void rebuildCaptureBoard(Scoreboard board, TeamData defendingTeam, int percent) {
        if (board == null) {
            return;
        }

        for (Team oldTeam : board.getTeams()) {
            oldTeam.unregister();
        }

        // Keep team tab names/colors consistent while base capture bar is shown.
        for (Map.Entry<Integer, TeamData> entry : teamManager.getTeams().entrySet()) {
            TeamData teamData = entry.getValue();
            String teamKey = "t" + entry.getKey();
            Team scoreboardTeam = board.registerNewTeam(teamKey);
            if (settingsManager.isColoredNamesEnabled()) {
                scoreboardTeam.setPrefix(teamManager.getTeamChatColor(teamData.color) + "");
            }
            scoreboardTeam.setDisplayName(teamData.name);
            scoreboardTeam.setCanSeeFriendlyInvisibles(true);
            scoreboardTeam.setAllowFriendlyFire(settingsManager.isFriendlyFireEnabled());
            for (UUID playerId : teamData.members) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                    scoreboardTeam.addEntry(player.getName());
                }
            }
        }

        Objective oldCaptureObjective = board.getObjective(CAPTURE_OBJECTIVE_NAME);
        if (oldCaptureObjective != null) {
            oldCaptureObjective.unregister();
        }
        // A dummy objective whose scores change only when set here; it is registered again on each
        // call, so lines from the last call are gone.
        Objective captureObjective = board.registerNewObjective(CAPTURE_OBJECTIVE_NAME, "dummy");
        captureObjective.setDisplaySlot(DisplaySlot.SIDEBAR);
        captureObjective.setDisplayName(ChatColor.RED + "Base Capture");

        String percentLine = ChatColor.GOLD + "Cap: " + ChatColor.YELLOW + percent + "%";
        // The three lines get scores 3, 2 and 1, so they show percent, bar and team from top to
        // bottom.
        captureObjective.getScore(percentLine).setScore(3);

        // Filled segments are percent/100 times 5, rounded: 50% gives 2.5, which rounds to 3 green
        // and 2 dark grey; 10% gives 0.5, which rounds to 1.
        int filled = Math.max(0, Math.min(5, (int) Math.round((percent / 100.0D) * 5.0D)));
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < filled; i++) {
            bar.append("|");
        }
        StringBuilder empty = new StringBuilder();
        for (int i = filled; i < 5; i++) {
            empty.append("|");
        }
        String barLine = ChatColor.GREEN + bar.toString() + ChatColor.DARK_GRAY + empty.toString();
        captureObjective.getScore(barLine).setScore(2);

        // A null team or name shows "Unknown", and longer names are cut to 12 characters.
        String defenderName = (defendingTeam != null && defendingTeam.name != null) ? defendingTeam.name : "Unknown";
        if (defenderName.length() > 12) {
            defenderName = defenderName.substring(0, 12);
        }
        String teamLine = ChatColor.RED + defenderName;
        captureObjective.getScore(teamLine).setScore(1);

        // Hearts are drawn when the setting is on or the defender is unknown; when neither holds,
        // this block is skipped, and a health objective added to this cached board by an earlier
        // call stays in place.
        if (settingsManager.isHealthBelowNameEnabled() || defendingTeam == null) {
            // Removed before registering again, because objective names must be unique on a board.
            Objective oldHealthObjective = board.getObjective(HEALTH_OBJECTIVE_NAME);
            if (oldHealthObjective != null) {
                oldHealthObjective.unregister();
            }
            Objective boardHealthObjective = board.registerNewObjective(HEALTH_OBJECTIVE_NAME, "health");
            boardHealthObjective.setDisplaySlot(DisplaySlot.BELOW_NAME);
            boardHealthObjective.setDisplayName(ChatColor.RED + "❤");
            for (Player player : Bukkit.getOnlinePlayers()) {
                boardHealthObjective.getScore(player.getName()).setScore((int) player.getHealth());
            }
        }
    }
}
