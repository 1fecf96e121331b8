/*
 * Runs a timed map vote in a chest menu, shows a list of configured maps, and moves players onto a
 * chosen map, optionally cloning it first and starting the game. The map names, the vote timer and
 * an auto-start flag are kept in maps.yml in the plugin data folder, which is read from disk on
 * nearly every call and created with defaults when absent. startVote fills the candidate list and
 * the description cache, opens a menu for everyone and schedules a once-per-second countdown that
 * rerenders open vote menus and calls finishVote at zero. Clicks in the vote menu record votes or
 * run operator actions, and finishVote passes the winner to switchMapForPlayers, which loads the
 * worlds, switches the data store profile, teleports players and may assign teams and start the
 * game. The slot-to-map table and the description cache are shared by both menus and rebuilt on
 * each render.
 */
package org.example.map;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.example.game.GameStateManager;
import org.example.scoreboard.TeamSidebarManager;
import org.example.storage.PluginDataStore;
import org.example.team.TeamManager;

/**
 * Registered as a Bukkit listener for inventory click and close events; its state is held in plain
 * fields with no locking and is touched from event handlers and synchronous scheduler tasks, which
 * Bukkit runs on the main server thread.
 */
public class MapVoteManager implements Listener {
    /**
     * The '&' codes are turned into chat color codes once, when the class loads; every chat
     * message and both menu titles start with this tag.
     */
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    /**
     * Listeners can tell these menus apart from other inventories only by title, so the two titles
     * must stay different from each other and from any other menu title.
     */
    private static final String VOTE_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bMap Vote");
    private static final String MAP_LIST_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bMap List");
    /**
     * The timer is clamped to the range 5..600 both when it is set and when it is read from
     * maps.yml, e.g. 2 becomes 5 and 900 becomes 600.
     */
    private static final int DEFAULT_VOTE_DURATION_SECONDS = 60;
    private static final int MIN_VOTE_DURATION_SECONDS = 5;
    private static final int MAX_VOTE_DURATION_SECONDS = 600;
    /**
     * Maximum number of characters in one wrapped description line, counted on the plain text
     * before the gray italic color codes are prefixed.
     */
    private static final int DESCRIPTION_LORE_LINE_LENGTH = 34;

    private final JavaPlugin plugin;

    /**
     * Each of these four collaborators may be null; every use below checks for null first and
     * skips that step when it is.
     */
    private final PluginDataStore dataStore;
    private final TeamManager teamManager;
    private final TeamSidebarManager teamSidebarManager;
    private final GameStateManager gameStateManager;

    /**
     * Used only to break ties between maps with the same vote count.
     */
    private final Random random = new Random();

    /**
     * Holds one vote per player UUID; voting again replaces the earlier entry, and counts compare
     * names case-insensitively.
     */
    private final Map<UUID, String> playerVotes = new HashMap<>();
    /**
     * Maps raw inventory slots to map names for whichever menu was rendered last; each render
     * clears and refills it, and click handling reads it to turn a slot into a map.
     */
    private final Map<Integer, String> slotToWorldName = new LinkedHashMap<>();
    // Cache descriptions so Map List/Vote menus render quickly.
    private final Map<String, MapDescription> descriptionCache = new HashMap<>();

    /**
     * Gates the countdown task, the close-reopen behavior and vote clicks; it is set before menus
     * are opened and cleared before they are closed.
     */
    private boolean voteActive;
    private int secondsLeft;
    /**
     * Stays 0 until first read, so getVoteDurationSeconds loads it lazily from maps.yml.
     */
    private int voteDurationSeconds;
    private boolean autoStartOnMapSwitch;
    /**
     * Handle of the repeating countdown task; null when no countdown is scheduled.
     */
    private BukkitTask voteTask;
    /**
     * Snapshot of the map names taken when a vote starts; menus and the winner are taken from this
     * list, so edits to maps.yml during a vote do not change the candidates.
     */
    private List<String> candidateMapNames = new ArrayList<>();

    /**
     * Holds what was read from a map's description.json; a null field means that value was missing
     * or unreadable, and renderers skip it.
     */
    private static class MapDescription {
        private final String creator;
        private final String description;
        private final Integer teams;

        private MapDescription(String creator, String description, Integer teams) {
            this.creator = creator;
            this.description = description;
            this.teams = teams;
        }
    }

    public MapVoteManager(JavaPlugin plugin, PluginDataStore dataStore, TeamManager teamManager,
                          TeamSidebarManager teamSidebarManager, GameStateManager gameStateManager) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.teamManager = teamManager;
        this.teamSidebarManager = teamSidebarManager;
        // Reading the flag calls loadMapsConfiguration, so creating this object may write a
        // default maps.yml to the data folder.
        this.gameStateManager = gameStateManager;
        // The auto-start flag starts as maps.yml holds it; the timer is read by its getter.
        this.autoStartOnMapSwitch = readAutoStartOnMapSwitch();
    }

    public boolean isVoteActive() {
        return voteActive;
    }

    /**
     * Any cached value below the minimum, including the initial 0, triggers a read from maps.yml,
     * which also clamps and may rewrite the file; after that the cached value is returned.
     */
    public int getVoteDurationSeconds() {
        if (voteDurationSeconds < MIN_VOTE_DURATION_SECONDS) {
            voteDurationSeconds = readVoteDurationSeconds();
        }
        return voteDurationSeconds;
    }

    /**
     * Clamps the request (3 becomes 5, 1000 becomes 600), caches and saves it, and returns the
     * value actually stored.
     */
    public int setVoteDurationSeconds(int seconds) {
        int clamped = Math.max(MIN_VOTE_DURATION_SECONDS, Math.min(MAX_VOTE_DURATION_SECONDS, seconds));
        voteDurationSeconds = clamped;

        FileConfiguration configuration = loadMapsConfiguration();
        configuration.set("voteTimerSeconds", clamped);
        saveMapsConfiguration(configuration);

        // A running vote restarts its countdown at the full new value rather than subtracting time
        // already elapsed.
        if (voteActive) {
            secondsLeft = clamped;
            refreshOpenVoteMenus();
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Map vote timer updated to " + clamped + " seconds.");
        }
        return clamped;
    }

    public boolean isAutoStartOnMapSwitch() {
        return autoStartOnMapSwitch;
    }

    /**
     * The value is saved to maps.yml; switchMapForPlayers and startVote re-read the flag from that
     * file, so the saved value is the one those paths use.
     */
    public void setAutoStartOnMapSwitch(boolean enabled) {
        autoStartOnMapSwitch = enabled;

        FileConfiguration configuration = loadMapsConfiguration();
        configuration.set("autoStartOnMapSwitch", enabled);
        saveMapsConfiguration(configuration);
    }

    /**
     * Returns true only when a new vote begins; starter may be null, in which case refusal reasons
     * are not sent to anyone.
     */
    public boolean startVote(Player starter) {
        if (gameStateManager != null && gameStateManager.isRunning()) {
            if (starter != null) {
                starter.sendMessage(PREFIX + ChatColor.RED + "You cannot start a map vote while a game is running.");
            }
            return false;
        }

        if (voteActive) {
            if (starter != null) {
                starter.sendMessage(PREFIX + ChatColor.RED + "A map vote is already running.");
                // The player who tried to start a second vote gets the running vote's menu
                // instead.
                openVoteMenu(starter);
            }
            return false;
        }

        // Only distinct, non-blank entries in maps.yml are counted; whether their world folders
        // exist is not checked here, and such maps get a warning line in the menu instead.
        List<String> maps = getConfiguredMapNames();
        if (maps.size() < 2) {
            if (starter != null) {
                starter.sendMessage(PREFIX + ChatColor.RED + "At least 2 valid maps are required in plugins/Tr0NFK/maps.yml.");
            }
            return false;
        }

        candidateMapNames = maps;
        // Votes from an earlier vote are dropped here; finishVote itself leaves them in place.
        playerVotes.clear();
        // Prefetch descriptions once (cheaper + no file scans on each GUI render).
        descriptionCache.clear();
        for (String mapName : candidateMapNames) {
            descriptionCache.put(mapName, readMapDescription(mapName));
        }
        // Timer and flag are re-read so values edited directly in maps.yml apply to this vote.
        voteDurationSeconds = readVoteDurationSeconds();
        autoStartOnMapSwitch = readAutoStartOnMapSwitch();
        // Must be set before the menus are opened, because openVoteMenu refuses to open while no
        // vote is active.
        voteActive = true;
        secondsLeft = voteDurationSeconds;

        Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Map vote started for " + secondsLeft + " seconds. Choose in the GUI.");
        for (Player online : Bukkit.getOnlinePlayers()) {
            openVoteMenu(online);
        }

        // Both delay and period are 20 ticks, one second at the normal tick rate, so with a
        // 60-second timer the first decrement comes a second after start and the sixtieth brings
        // secondsLeft to 0.
        voteTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // Ends the task if the vote was ended by another path without cancelling it.
                if (!voteActive) {
                    stopVoteTask();
                    return;
                }

                secondsLeft--;
                refreshOpenVoteMenus();

                // Announcements need an exact match, so if the timer is changed mid-vote, e.g.
                // reset to 20 seconds, the 30-second notice is never sent.
                if (secondsLeft == 30 || secondsLeft == 10 || secondsLeft == 5) {
                    Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Map vote ends in " + secondsLeft + " seconds.");
                }

                // Using <= rather than == still finishes the vote if the counter has already been
                // pushed to zero or below.
                if (secondsLeft <= 0) {
                    finishVote();
                }
            }
        }, 20L, 20L);

        return true;
    }

    /**
     * Each call builds a new six-row, 54-slot inventory rendered for this viewer, since the
     * operator buttons and the own-vote marker differ per player.
     */
    public void openVoteMenu(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        if (!voteActive) {
            player.sendMessage(PREFIX + ChatColor.RED + "No map vote is running.");
            return;
        }

        Inventory menu = Bukkit.createInventory(null, 54, VOTE_TITLE);
        renderVoteMenu(menu, player.getUniqueId());
        player.openInventory(menu);
    }

    /**
     * Re-reads the map list and every description.json on each open, so the list reflects current
     * files; this replaces the shared description cache with entries for every configured map.
     */
    public void openMapListMenu(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        List<String> maps = getConfiguredMapNames();
        descriptionCache.clear();
        for (String mapName : maps) {
            descriptionCache.put(mapName, readMapDescription(mapName));
        }

        Inventory menu = Bukkit.createInventory(null, 54, MAP_LIST_TITLE);
        renderMapListMenu(menu, maps);
        player.openInventory(menu);
    }

    /**
     * Keeps the vote menu on screen for the whole vote: each close of a vote menu schedules a
     * reopen on the next tick. finishVote and cancelVote clear voteActive before closing menus, so
     * those closes are not reopened.
     */
    @EventHandler
    public void onVoteClose(InventoryCloseEvent event) {
        if (!voteActive) {
            return;
        }

        if (event == null || event.getInventory() == null || event.getInventory().getTitle() == null) {
            return;
        }

        if (!VOTE_TITLE.equals(event.getInventory().getTitle())) {
            return;
        }

        // Only players can hold the menu open; other human entities are ignored.
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        final Player player = (Player) event.getPlayer();

        if (player == null || !player.isOnline()) {
            return;
        }

        // Reopen the vote menu on the next tick.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                // Rechecked because the vote may have ended, or the player left, during the tick
                // between the close and this task.
                if (voteActive && player.isOnline()) {
                    openVoteMenu(player);
                }
            }
        });
    }

    /**
     * Returns a fresh list so callers may change it without affecting later reads.
     */
    public List<String> getConfiguredMapNames() {
        return new ArrayList<>(getConfiguredMapNamesInternal());
    }

    /**
     * The public form never auto-starts; only finishVote passes true for that flag.
     */
    public boolean switchMapForPlayers(String requestedMapName, List<Player> targets, Player executor) {
        return switchMapForPlayers(requestedMapName, targets, executor, false);
    }

    /**
     * Steps run in a fixed order: game check, name lookup, optional clone, world load, profile
     * switch, display refresh, target filter, teleport, messages and optional game start. Each
     * refusal returns false with a message to the executor when there is one. The profile is
     * switched before the target list is checked, so a call whose targets are all offline still
     * leaves the new profile active.
     */
    private boolean switchMapForPlayers(String requestedMapName, List<Player> targets, Player executor,
                                         boolean allowAutoStart) {
        if (gameStateManager != null && gameStateManager.isRunning()) {
            if (executor != null) {
                executor.sendMessage(PREFIX + ChatColor.RED + "You cannot switch maps while a game is running.");
            }
            return false;
        }

        // Matches case-insensitively and returns the spelling from maps.yml, e.g. "MAP2 " resolves
        // to "map2"; a null or unknown name gives null.
        String mapName = normalizeConfiguredMapName(requestedMapName);
        if (mapName == null) {
            if (executor != null) {
                executor.sendMessage(PREFIX + ChatColor.RED + "Unknown map: " + requestedMapName + ".");
            }
            return false;
        }

        // Auto-start: clone the map and switch to the clone instead.
        if (allowAutoStart && autoStartOnMapSwitch) {
            // The clone name is picked against the current maps.yml list and existing profile
            // files, and from here on the clone, not the source, is the map that is loaded and
            // teleported to.
            String cloneName = resolveCloneName(mapName, getConfiguredMapNamesInternal(), plugin.getDataFolder());
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Cloning map " + ChatColor.AQUA + mapName
                    + ChatColor.YELLOW + " -> " + ChatColor.AQUA + cloneName + ChatColor.YELLOW + "...");
            boolean cloneOk = performClone(mapName, cloneName);
            if (!cloneOk) {
                Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Failed to clone map " + mapName + ", aborting.");
                return false;
            }
            mapName = cloneName;
            Bukkit.broadcastMessage(PREFIX + ChatColor.GREEN + "Clone ready: " + ChatColor.AQUA + cloneName);
        }

        // Returns null when the overworld is not loaded and its folder has no level.dat.
        World world = loadOrGetWorld(mapName);
        if (world == null) {
            if (executor != null) {
                executor.sendMessage(PREFIX + ChatColor.RED + "Failed to load map: " + mapName + ".");
            }
            return false;
        }

        // With no data store, the profile switch and stored difficulties are skipped entirely.
        if (dataStore != null && !dataStore.switchToMapProfile(mapName)) {
            if (executor != null) {
                executor.sendMessage(PREFIX + ChatColor.RED + "Failed to switch map configuration profile.");
            }
            return false;
        }

        if (dataStore != null) {
            // The flag is re-read from maps.yml so the auto-start check further down uses the
            // stored value.
            autoStartOnMapSwitch = readAutoStartOnMapSwitch();
            dataStore.applyStoredWorldDifficulties();
        }

        if (teamSidebarManager != null) {
            teamSidebarManager.refreshTeams();
        }

        if (teamManager != null) {
            teamManager.updatePlayerDisplayNames();
        }

        // Null and offline entries are dropped, so a list of only offline players fails with the
        // not-online message.
        List<Player> onlineTargets = new ArrayList<>();
        if (targets != null) {
            for (Player target : targets) {
                if (target != null && target.isOnline()) {
                    onlineTargets.add(target);
                }
            }
        }

        if (onlineTargets.isEmpty()) {
            if (executor != null) {
                executor.sendMessage(PREFIX + ChatColor.RED + "Target player is not online.");
            }
            return false;
        }

        // Defaults to the middle of the world spawn block, one block up: a spawn at (100, 64, -20)
        // gives (100.5, 65, -19.5); cloning keeps the world's own spawn location unchanged.
        Location targetLocation = world.getSpawnLocation().clone().add(0.5D, 1.0D, 0.5D);
        if (dataStore != null) {
            Location configuredSwitchPoint = dataStore.getMapSwitchLocation();
            // The configured switch point is used only if it lies in the world being switched to,
            // compared by name case-insensitively; x and z are centered on the block and y is
            // kept.
            if (configuredSwitchPoint != null
                    && configuredSwitchPoint.getWorld() != null
                    && configuredSwitchPoint.getWorld().getName().equalsIgnoreCase(world.getName())) {
                targetLocation = configuredSwitchPoint.clone().add(0.5D, 0.0D, 0.5D);
            }
        }
        for (Player target : onlineTargets) {
            target.teleport(targetLocation);
            // Forcing the bed spawn makes players respawn at this point without needing a bed
            // there.
            target.setBedSpawnLocation(targetLocation, true);
        }

        if (executor != null) {
            if (onlineTargets.size() == 1) {
                executor.sendMessage(PREFIX + ChatColor.GREEN + "Switched to map " + ChatColor.YELLOW + mapName
                        + ChatColor.GREEN + " and teleported " + ChatColor.YELLOW + onlineTargets.get(0).getName()
                        + ChatColor.GREEN + ".");
            } else {
                executor.sendMessage(PREFIX + ChatColor.GREEN + "Switched to map " + ChatColor.YELLOW + mapName
                        + ChatColor.GREEN + " and teleported " + ChatColor.YELLOW + onlineTargets.size()
                        + ChatColor.GREEN + " players.");
            }
        }

        for (Player target : onlineTargets) {
            // The executor already received the summary line, so only other targets get the
            // teleport notice.
            if (executor != null && executor.getUniqueId().equals(target.getUniqueId())) {
                continue;
            }
            target.sendMessage(PREFIX + ChatColor.GREEN + "You were teleported to map " + ChatColor.YELLOW + mapName
                    + ChatColor.GREEN + ".");
        }

        // Auto-start also requires that the targets cover every online player, which holds when
        // finishVote passes the full online list.
        if (allowAutoStart
                && autoStartOnMapSwitch
                && gameStateManager != null
                && !gameStateManager.isRunning()
                && isAllOnlinePlayersTargeted(onlineTargets)) {
            if (teamManager != null) {
                // The return value only decides whether teams are announced; names and the sidebar
                // are refreshed either way.
                boolean assigned = teamManager.assignOnlinePlayersRandomlyBalanced();
                teamManager.updatePlayerDisplayNames();
                if (teamSidebarManager != null) {
                    teamSidebarManager.refreshTeams();
                }
                if (assigned) {
                    Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Teams have been randomly assigned for this match.");
                }
            }
            // With no executor the game starts where the first target was just put, on this map.
            gameStateManager.start(executor != null ? executor : onlineTargets.get(0));
        }

        return true;
    }

    /**
     * Clones the source map under destName: registers the new name in the maps list of maps.yml,
     * copies the world folders (overworld, nether, end) and copies the source map profile.
     * The world folders are copied without uid.dat.
     */
    private boolean performClone(String sourceMap, String destName) {
        // Missing maps.yml or an unlisted source map makes the clone fail before any file or world
        // is changed.
        File pluginFolder = plugin.getDataFolder();
        File mapYml = new File(pluginFolder, "maps.yml");
        if (!mapYml.exists()) return false;

        FileConfiguration mapConfig = YamlConfiguration.loadConfiguration(mapYml);
        List<String> mapList = mapConfig.getStringList("maps");

        // Verify source exists in maps.yml
        boolean sourceFound = false;
        for (String m : mapList) {
            // The source is looked up case-insensitively in the raw list, without the trimming
            // done by getConfiguredMapNamesInternal.
            if (m.equalsIgnoreCase(sourceMap)) { sourceFound = true; break; }
        }
        if (!sourceFound) return false;

        // Add destName to maps list and save
        mapList.add(destName);
        // The clone is registered before any folder is copied; if saving fails, no world is
        // unloaded or copied.
        mapConfig.set("maps", mapList);
        try {
            mapConfig.save(mapYml);
        } catch (IOException e) {
            Bukkit.getLogger().warning("[FK] Error saving maps.yml during clone: " + e.getMessage());
            return false;
        }

        File worldContainer = Bukkit.getWorldContainer();

        // Unload source worlds before copying
        for (String suffix : new String[]{"", "_nether", "_the_end"}) {
            // Loaded source dimensions are saved and unloaded so their region files on disk are
            // complete before copying; Bukkit does not unload a world that still has players, so
            // those players are first moved to the spawn of the first loaded world.
            World loadedWorld = Bukkit.getWorld(sourceMap + suffix);
            if (loadedWorld != null) {
                World fallback = Bukkit.getWorlds().get(0);
                Location fallbackLoc = fallback.getSpawnLocation();
                // The player list is copied because teleporting players out changes the world's
                // live player list during iteration.
                for (Player online : new ArrayList<>(loadedWorld.getPlayers())) {
                    online.teleport(fallbackLoc);
                }
                loadedWorld.save();
                Bukkit.unloadWorld(loadedWorld, true);
            }
        }

        // Copy world folders (overworld + nether + end)
        for (String suffix : new String[]{"", "_nether", "_the_end"}) {
            // Each dimension folder is copied only if it exists, so a map without a nether or end
            // folder still clones its other dimensions.
            File srcDir = new File(worldContainer, sourceMap + suffix);
            File dstDir = new File(worldContainer, destName + suffix);
            if (!srcDir.exists() || !srcDir.isDirectory()) continue;
            try {
                copyDirectory(srcDir, dstDir);
                // Remove session.lock from the clone
                File sessionLock = new File(dstDir, "session.lock");
                // The result of delete is not checked; a lock file that cannot be removed stays in
                // the clone.
                if (sessionLock.exists()) sessionLock.delete();
            } catch (IOException e) {
                Bukkit.getLogger().warning("[FK] Error copying " + suffix + " folder during clone: " + e.getMessage());
                // The clone name saved above is taken out again, so no map without a world is listed.
                mapList.remove(destName);
                mapConfig.set("maps", mapList);
                try { mapConfig.save(mapYml); } catch (IOException ignored) { }
                return false;
            }
        }

        // Copy profile YAML from source profile (rename references inside)
        File profilesDir = new File(pluginFolder, "map-profiles");
        // Profile files are found by the exact spelling of the source name; without one, the clone
        // keeps no copied profile.
        File sourceProfile = new File(profilesDir, sourceMap + ".yml");
        File destProfile = new File(profilesDir, destName + ".yml");
        if (sourceProfile.exists()) {
            try {
                profilesDir.mkdirs();
                // Read entire file, replace map name references, write with UTF-8
                StringBuilder content = new StringBuilder();
                // The file is read line by line as UTF-8 and rebuilt with "\n" endings, so Windows
                // line endings become Unix ones in the copy.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceProfile), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                }
                // Applied to the next line: with source "arena" and clone "arena1", "  map: arena"
                // becomes "  map: arena1", while "  world: arena_nether" or a quoted 'arena' is
                // left alone because the name must run to the end of the line after the colon and
                // spaces; matching is case-sensitive.
                String text = content.toString();
                // Replace the source map name where it is the whole value of a key -> destName
                text = text.replaceAll("(?m)(:\\s+)" + Pattern.quote(sourceMap) + "(?=\\s*$)", "$1" + destName);
                // Rewrite with explicit UTF-8
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destProfile), "UTF-8"))) {
                    writer.write(text);
                }
            } catch (IOException e) {
                // Reaching this point means the world folders are already copied, so the clone
                // still counts as successful without a profile.
                Bukkit.getLogger().warning("[FK] Error copying profile during clone: " + e.getMessage());
                // Non-critical: continue without profile copy
            }
        }

        return true;
    }

    /** Resolves the next free clone name: the map name without trailing digits plus the lowest free index. */
    private String resolveCloneName(String sourceMap, List<String> existingMaps, File pluginFolder) {
        // Extract base name (strip trailing digits)
        String base = sourceMap.replaceAll("\\d+$", "");
        // A name made only of digits would strip to empty, so the whole name is the base then,
        // e.g. "123" leads to "1231".
        if (base.isEmpty()) base = sourceMap;
        // A candidate is free only if it is absent from the list, compared case-insensitively, and
        // has no profile file; existing world folders are not checked.
        File profilesDir = new File(pluginFolder, "map-profiles");
        int idx = 1;
        // Counts up from 1 and returns the first free name: for "arena2" with "arena1" and
        // "arena2" already listed, it tries arena1, arena2, then returns "arena3".
        while (true) {
            String candidate = base + idx;
            // Check maps.yml
            boolean takenInList = false;
            for (String m : existingMaps) {
                if (m.equalsIgnoreCase(candidate)) { takenInList = true; break; }
            }
            // Check profile file
            File candidateFile = new File(profilesDir, candidate + ".yml");
            if (!takenInList && !candidateFile.exists()) return candidate;
            idx++;
        }
    }

    /** Recursively copies a directory. Skips uid.dat so Bukkit generates a fresh one. */
    private void copyDirectory(File src, File dst) throws IOException {
        // Recurses through the tree, creating each destination directory before filling it;
        // uid.dat is skipped at every depth, not only at the top.
        if (src.isDirectory()) {
            dst.mkdirs();
            // listFiles returns null on an I/O error or for a non-directory, and that case is
            // treated as an empty folder.
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Skip uid.dat - Bukkit generates a new one for the clone
                    if (child.getName().equalsIgnoreCase("uid.dat")) continue;
                    copyDirectory(child, new File(dst, child.getName()));
                }
            }
        } else {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            // Bytes are copied in 8 KiB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[8192];
            int length;
            try {
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * True only if the targets hold exactly the players now online: sizes must match and every
     * online player's UUID must be among the targets. For targets [A, A] with A and B online, the
     * sizes match but B is missing, so it returns false; an empty server also gives false.
     */
    private boolean isAllOnlinePlayersTargeted(List<Player> targets) {
        if (targets == null) {
            return false;
        }

        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (online.isEmpty() || targets.size() != online.size()) {
            return false;
        }

        Set<UUID> targetIds = new HashSet<>();
        for (Player target : targets) {
            if (target != null) {
                targetIds.add(target.getUniqueId());
            }
        }

        for (Player onlinePlayer : online) {
            if (onlinePlayer == null || !targetIds.contains(onlinePlayer.getUniqueId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every click in either menu is cancelled so items cannot be taken, including clicks in the
     * player's own inventory below, because the title checked is that of the top inventory.
     */
    @EventHandler
    public void onVoteClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (event.getInventory() == null || event.getInventory().getTitle() == null) {
            return;
        }

        String title = event.getInventory().getTitle();
        if (!VOTE_TITLE.equals(title) && !MAP_LIST_TITLE.equals(title)) {
            return;
        }
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();

        if (MAP_LIST_TITLE.equals(title)) {
            // Non-operators can view the map list but their clicks do nothing.
            if (!player.isOp()) {
                // Only operators can switch maps from the list.
                return;
            }

            // Only map slots from the latest render are in the table, so empty slots and slots in
            // the player's inventory map to null and are ignored.
            String mapName = slotToWorldName.get(event.getRawSlot());
            if (mapName == null) {
                return;
            }

            List<Player> targets = new ArrayList<>();
            targets.add(player);
            switchMapForPlayers(mapName, targets, player);
            return;
        }

        // Clicks in a vote menu left open after the vote ended close it with a notice.
        if (!voteActive) {
            player.closeInventory();
            player.sendMessage(PREFIX + ChatColor.RED + "This vote has already ended.");
            return;
        }

        // Raw slots 47, 48 and 50 hold operator buttons and are never map slots, since map items
        // sit in slots 10 to 34; a non-operator gets a message only for slot 48.
        if (event.getRawSlot() == 48) {
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "Only operators can force start the selected map.");
                return;
            }

            // Setting the counter to 0 shows the timer as ended for the rest of this tick, and
            // finishVote runs at once instead of waiting for the countdown.
            secondsLeft = 0;
            finishVote();
            return;
        }

        if (event.getRawSlot() == 47) {
            if (!player.isOp()) {
                return;
            }
            cancelVote(player);
            return;
        }

        if (event.getRawSlot() == 50) {
            if (!player.isOp()) {
                return;
            }

            // The toggle is saved to maps.yml, then all open vote menus are redrawn so each
            // operator's button shows the new state.
            setAutoStartOnMapSwitch(!autoStartOnMapSwitch);
            player.sendMessage(PREFIX + ChatColor.YELLOW + "Auto-start on map switch: "
                    + (autoStartOnMapSwitch ? (ChatColor.GREEN + "enabled") : (ChatColor.RED + "disabled"))
                    + ChatColor.YELLOW + ".");
            refreshOpenVoteMenus();
            return;
        }

        String worldName = slotToWorldName.get(event.getRawSlot());
        if (worldName == null) {
            return;
        }

        // The map name comes from the rendered slot table, so only candidates can receive votes; a
        // new vote replaces the player's earlier one.
        playerVotes.put(player.getUniqueId(), worldName);
        player.sendMessage(PREFIX + ChatColor.GREEN + "You voted for " + ChatColor.YELLOW + worldName + ChatColor.GREEN + ".");
        refreshOpenVoteMenus();
    }

    /**
     * Ends the vote and moves everyone to the winner. voteActive is cleared before menus close so
     * onVoteClose does not reopen them, and the running-game check is repeated because a game may
     * have started during the vote.
     */
    private void finishVote() {
        voteActive = false;
        stopVoteTask();
        closeVoteMenus();

        if (gameStateManager != null && gameStateManager.isRunning()) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Map vote cancelled: a game is already running.");
            return;
        }

        String winnerName = resolveWinnerName();
        if (winnerName == null) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Map vote failed: no valid map selected.");
            return;
        }

        // Every online player is a target, which meets the all-players condition needed for
        // auto-start.
        List<Player> targets = new ArrayList<>(Bukkit.getOnlinePlayers());
        // With a null executor, per-player error messages are not sent; only this broadcast
        // reports the failure.
        if (!switchMapForPlayers(winnerName, targets, null, true)) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Failed to switch to selected map: " + winnerName + ".");
            return;
        }

        // When auto-start is on, the game start that followed the switch replaces this hint; the
        // flag read here is the value re-read during the switch.
        if (!autoStartOnMapSwitch) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.GREEN + "Map selected: " + ChatColor.YELLOW + winnerName + ChatColor.GREEN + ". Use /fk start when ready.");
        }
    }

    /**
     * Drops all votes and closes menus after clearing voteActive, so they stay closed; the
     * candidate list is kept until the next startVote replaces it.
     */
    private void cancelVote(Player cancelledBy) {
        voteActive = false;
        stopVoteTask();
        playerVotes.clear();

        if (cancelledBy != null) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Map vote cancelled by " + ChatColor.YELLOW
                    + cancelledBy.getName() + ChatColor.RED + ".");
        } else {
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Map vote cancelled.");
        }
        closeVoteMenus();
    }

    /**
     * Only players whose top inventory carries the vote title are closed; other open inventories
     * are left alone.
     */
    private void closeVoteMenus() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null || !online.isOnline() || online.getOpenInventory() == null) {
                continue;
            }

            if (online.getOpenInventory().getTopInventory() == null) {
                continue;
            }

            if (VOTE_TITLE.equals(online.getOpenInventory().getTopInventory().getTitle())) {
                online.closeInventory();
            }
        }
    }

    /**
     * Can be called any number of times; clearing the handle makes later calls do nothing.
     */
    private void stopVoteTask() {
        if (voteTask != null) {
            voteTask.cancel();
            voteTask = null;
        }
    }

    /**
     * Picks the map with the most votes and breaks ties at random. For candidates a, b and c with
     * votes 2, 2 and 0, the list ends as [a, b] and one is drawn; with no votes at all, every
     * candidate ties at 0. Starting at -1 makes the first candidate always enter the list.
     */
    private String resolveWinnerName() {
        if (candidateMapNames.isEmpty()) {
            return null;
        }

        int bestVotes = -1;
        List<String> bestMapNames = new ArrayList<>();

        for (String mapName : candidateMapNames) {
            int votes = getVoteCountForMap(mapName);
            if (votes > bestVotes) {
                bestVotes = votes;
                bestMapNames.clear();
                bestMapNames.add(mapName);
            } else if (votes == bestVotes) {
                bestMapNames.add(mapName);
            }
        }

        if (bestMapNames.isEmpty()) {
            return null;
        }

        return bestMapNames.get(random.nextInt(bestMapNames.size()));
    }

    /**
     * Counts by a linear pass over all votes, comparing names case-insensitively.
     */
    private int getVoteCountForMap(String mapName) {
        int count = 0;
        for (String vote : playerVotes.values()) {
            if (mapName.equalsIgnoreCase(vote)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Trims names, skips null and blank entries and drops exact duplicates while keeping order: ["
     * arena ", "arena", "Arena", ""] gives ["arena", "Arena"], since the duplicate check is
     * case-sensitive.
     */
    private List<String> getConfiguredMapNamesInternal() {
        FileConfiguration configuration = loadMapsConfiguration();
        List<String> raw = configuration.getStringList("maps");

        List<String> result = new ArrayList<>();
        for (String name : raw) {
            if (name == null) {
                continue;
            }

            String trimmed = name.trim();
            if (trimmed.isEmpty() || result.contains(trimmed)) {
                continue;
            }

            result.add(trimmed);
        }

        return result;
    }

    /**
     * Defaults to 60 when the key is absent; a stored value outside the range is clamped and
     * written back, so a stored 2 becomes 5 in the file.
     */
    private int readVoteDurationSeconds() {
        FileConfiguration configuration = loadMapsConfiguration();
        int raw = configuration.getInt("voteTimerSeconds", DEFAULT_VOTE_DURATION_SECONDS);
        int clamped = Math.max(MIN_VOTE_DURATION_SECONDS, Math.min(MAX_VOTE_DURATION_SECONDS, raw));

        if (raw != clamped) {
            configuration.set("voteTimerSeconds", clamped);
            saveMapsConfiguration(configuration);
        }
        return clamped;
    }

    /**
     * Returns false when the key is absent.
     */
    private boolean readAutoStartOnMapSwitch() {
        FileConfiguration configuration = loadMapsConfiguration();
        return configuration.getBoolean("autoStartOnMapSwitch", false);
    }

    /**
     * The data folder is created if needed so saving maps.yml into it can work.
     */
    private File getMapsFile() {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        return new File(dataFolder, "maps.yml");
    }

    /**
     * Each call reads maps.yml from disk. On first use it writes a file with two example names,
     * which is enough for startVote's two-map minimum, the default timer and auto-start off; an
     * existing file missing either setting gets it added and saved.
     */
    private FileConfiguration loadMapsConfiguration() {
        File mapsFile = getMapsFile();

        if (!mapsFile.exists()) {
            FileConfiguration created = new YamlConfiguration();
            List<String> example = new ArrayList<>();
            example.add("world");
            example.add("map2");
            created.set("maps", example);
            created.set("voteTimerSeconds", DEFAULT_VOTE_DURATION_SECONDS);
            created.set("autoStartOnMapSwitch", false);
            saveMapsConfiguration(created);
            return created;
        }

        FileConfiguration loaded = YamlConfiguration.loadConfiguration(mapsFile);
        if (!loaded.contains("voteTimerSeconds")) {
            loaded.set("voteTimerSeconds", DEFAULT_VOTE_DURATION_SECONDS);
            saveMapsConfiguration(loaded);
        }
        if (!loaded.contains("autoStartOnMapSwitch")) {
            loaded.set("autoStartOnMapSwitch", false);
            saveMapsConfiguration(loaded);
        }
        return loaded;
    }

    /**
     * Save errors are swallowed, so the in-memory value is still used even if the file keeps the
     * old one.
     */
    private void saveMapsConfiguration(FileConfiguration configuration) {
        if (configuration == null) {
            return;
        }

        try {
            configuration.save(getMapsFile());
        } catch (Exception ignored) {
            // Save failures are ignored.
        }
    }

    /**
     * Reads the list fresh from maps.yml on each call.
     */
    private String normalizeConfiguredMapName(String requestedName) {
        if (requestedName == null) {
            return null;
        }

        String trimmed = requestedName.trim();
        for (String configured : getConfiguredMapNamesInternal()) {
            if (configured.equalsIgnoreCase(trimmed)) {
                return configured;
            }
        }

        return null;
    }

    /**
     * Redraws each open vote menu in place instead of opening a new inventory; opening a new one
     * would fire a close event and trigger onVoteClose's reopen.
     */
    private void refreshOpenVoteMenus() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online == null || !online.isOnline() || online.getOpenInventory() == null) {
                continue;
            }

            Inventory top = online.getOpenInventory().getTopInventory();
            if (top == null) {
                continue;
            }

            if (!VOTE_TITLE.equals(top.getTitle())) {
                continue;
            }

            renderVoteMenu(top, online.getUniqueId());
            // Sends the changed items to the client so the redraw shows at once.
            online.updateInventory();
        }
    }

    /**
     * Draws one viewer's vote menu: up to 21 candidates in the three middle rows, columns two to
     * eight, then the timer and, for operators, the action buttons. Candidates past the 21st are
     * not shown. The slot table is rebuilt on every call, with the same slots for all viewers
     * because candidates keep their order.
     */
    private void renderVoteMenu(Inventory menu, UUID viewerId) {
        slotToWorldName.clear();
        // Map slots and slots 47 to 50 are cleared first so a shorter list or a lost operator
        // status leaves no stale items.
        clearVoteArea(menu);

        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;
        for (String mapName : candidateMapNames) {
            if (index >= slots.length) {
                break;
            }

            int slot = slots[index];
            slotToWorldName.put(slot, mapName);

            int votes = getVoteCountForMap(mapName);
            ItemStack item = new ItemStack(Material.PAPER, 1);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.GREEN + mapName);

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Votes: " + ChatColor.YELLOW + votes);
            MapDescription mapDescription = descriptionCache.get(mapName);
            if (mapDescription != null) {
                if (mapDescription.teams != null) {
                    lore.add(ChatColor.GRAY + "Teams: " + ChatColor.YELLOW + mapDescription.teams);
                }
                if (mapDescription.creator != null && !mapDescription.creator.trim().isEmpty()) {
                    lore.add(ChatColor.GRAY + "Creator: " + ChatColor.YELLOW + mapDescription.creator);
                }
                if (mapDescription.description != null && !mapDescription.description.trim().isEmpty()) {
                    addWrappedDescriptionLore(lore, mapDescription.description);
                }
            }

            String currentVote = playerVotes.get(viewerId);
            if (mapName.equalsIgnoreCase(currentVote)) {
                lore.add(ChatColor.AQUA + "You voted for this map.");
            } else {
                lore.add(ChatColor.YELLOW + "Click to vote.");
            }

            // Checks the disk for each map on every render, which the countdown triggers once a
            // second for each viewer.
            if (!isMapLoadable(mapName)) {
                lore.add(ChatColor.RED + "World folder not found in server root.");
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
            menu.setItem(slot, item);
            index++;
        }

        ItemStack info = new ItemStack(Material.WATCH, 1);
        ItemMeta infoMeta = info.getItemMeta();
        infoMeta.setDisplayName(ChatColor.GOLD + "Vote timer");
        List<String> infoLore = new ArrayList<>();
        // Clamped at 0 so the display never shows a negative time.
        infoLore.add(ChatColor.GRAY + "Time left: " + ChatColor.YELLOW + Math.max(0, secondsLeft) + "s");
        infoMeta.setLore(infoLore);
        info.setItemMeta(infoMeta);
        menu.setItem(49, info);

        Player viewer = Bukkit.getPlayer(viewerId);
        // Non-operator viewers get empty slots 47, 48 and 50, which clearVoteArea has already
        // emptied.
        if (viewer != null && viewer.isOnline() && viewer.isOp()) {
            ItemStack cancel = new ItemStack(Material.BARRIER, 1);
            ItemMeta cancelMeta = cancel.getItemMeta();
            cancelMeta.setDisplayName(ChatColor.RED + "Cancel vote");
            List<String> cancelLore = new ArrayList<>();
            cancelLore.add(ChatColor.GRAY + "Stop the current vote immediately.");
            cancelLore.add(ChatColor.YELLOW + "Click to cancel.");
            cancelMeta.setLore(cancelLore);
            cancel.setItemMeta(cancelMeta);
            menu.setItem(47, cancel);

            ItemStack force = new ItemStack(Material.BLAZE_POWDER, 1);
            ItemMeta forceMeta = force.getItemMeta();
            forceMeta.setDisplayName(ChatColor.RED + "Force start now");
            List<String> forceLore = new ArrayList<>();
            forceLore.add(ChatColor.GRAY + "Set timer to " + ChatColor.YELLOW + "0" + ChatColor.GRAY + " and end vote.");
            forceLore.add(ChatColor.YELLOW + "Click to force start.");
            forceMeta.setLore(forceLore);
            force.setItemMeta(forceMeta);
            menu.setItem(48, force);

            // The wool's data value is chosen by the auto-start flag, in step with the green or
            // red name below.
            ItemStack autoStart = new ItemStack(Material.WOOL, 1, (short) (autoStartOnMapSwitch ? 5 : 14));
            ItemMeta autoStartMeta = autoStart.getItemMeta();
            autoStartMeta.setDisplayName((autoStartOnMapSwitch ? ChatColor.GREEN : ChatColor.RED) + "Auto-start on map switch");
            List<String> autoStartLore = new ArrayList<>();
            autoStartLore.add(ChatColor.GRAY + "Status: " + (autoStartOnMapSwitch ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
            autoStartLore.add(ChatColor.YELLOW + "If enabled:");
            autoStartLore.add(ChatColor.GRAY + "- Switch map for all players");
            autoStartLore.add(ChatColor.GRAY + "- Randomly distribute teams");
            autoStartLore.add(ChatColor.GRAY + "- Start the game immediately");
            autoStartLore.add(ChatColor.YELLOW + "Click to toggle.");
            autoStartMeta.setLore(autoStartLore);
            autoStart.setItemMeta(autoStartMeta);
            menu.setItem(50, autoStart);
        }
    }

    /**
     * Uses the same 21 slots as the vote menu, so more than 21 configured maps are cut off; names
     * rely on descriptionCache having been refilled by openMapListMenu.
     */
    private void renderMapListMenu(Inventory menu, List<String> maps) {
        slotToWorldName.clear();
        clearVoteArea(menu);

        // The active map is the data store's profile name, which switchMapForPlayers sets to the
        // map that was switched to.
        String activeMapName = dataStore == null ? null : dataStore.getActiveMapProfileName();
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int index = 0;

        for (String mapName : maps) {
            if (index >= slots.length) {
                break;
            }

            ItemStack item = new ItemStack(Material.PAPER, 1);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.GREEN + mapName);

            List<String> lore = new ArrayList<>();
            slotToWorldName.put(slots[index], mapName);
            MapDescription mapDescription = descriptionCache.get(mapName);
            if (mapDescription != null) {
                if (mapDescription.teams != null) {
                    lore.add(ChatColor.GRAY + "Teams: " + ChatColor.YELLOW + mapDescription.teams);
                }
                if (mapDescription.creator != null && !mapDescription.creator.trim().isEmpty()) {
                    lore.add(ChatColor.GRAY + "Creator: " + ChatColor.YELLOW + mapDescription.creator);
                }
                if (mapDescription.description != null && !mapDescription.description.trim().isEmpty()) {
                    addWrappedDescriptionLore(lore, mapDescription.description);
                }
            }

            lore.add(ChatColor.GRAY + "Active map: " + ChatColor.YELLOW + (activeMapName == null ? "Unknown" : activeMapName));
            if (activeMapName != null && activeMapName.equalsIgnoreCase(mapName)) {
                lore.add(ChatColor.GREEN + "You are currently on this map.");
            }

            lore.add(ChatColor.GRAY + "Loadable: " + (isMapLoadable(mapName) ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));

            meta.setLore(lore);
            item.setItemMeta(meta);
            menu.setItem(slots[index], item);
            index++;
        }
    }

    /**
     * Covers the 21 map slots plus slots 47 to 50, 25 slots in all; other slots are never written
     * by these menus.
     */
    private void clearVoteArea(Inventory menu) {
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 47, 48, 49, 50};
        for (int slot : slots) {
            menu.setItem(slot, null);
        }
    }

    /**
     * A map counts as loadable when a folder of that exact name in the server's world container
     * holds a level.dat; whether the world is already loaded does not matter.
     */
    private boolean isMapLoadable(String mapName) {
        if (mapName == null || mapName.trim().isEmpty()) {
            return false;
        }

        File worldFolder = new File(Bukkit.getWorldContainer(), mapName);
        File levelDat = new File(worldFolder, "level.dat");
        return worldFolder.exists() && worldFolder.isDirectory() && levelDat.exists();
    }

    /**
     * An overworld that is already loaded is returned without checking the disk; otherwise its
     * folder must pass isMapLoadable. Nether and end use loadOrGetDimension, which creates a world
     * whose folder is missing, so switching to a map can generate those dimensions.
     */
    private World loadOrGetWorld(String mapName) {
        World alreadyLoaded = Bukkit.getWorld(mapName);
        if (alreadyLoaded != null) {
            // Ensure companion dimensions are loaded.
            loadOrGetDimension(mapName + "_nether", World.Environment.NETHER);
            loadOrGetDimension(mapName + "_the_end", World.Environment.THE_END);
            return alreadyLoaded;
        }

        if (!isMapLoadable(mapName)) {
            return null;
        }

        // Load overworld first, then the companion dimensions.
        WorldCreator creator = new WorldCreator(mapName);
        creator.environment(World.Environment.NORMAL);
        World world = creator.createWorld();

        // loadOrGetDimension returns the existing world if already loaded,
        // or loads/creates it otherwise.
        loadOrGetDimension(mapName + "_nether", World.Environment.NETHER);
        loadOrGetDimension(mapName + "_the_end", World.Environment.THE_END);

        return world;
    }

    /** Loads or retrieves a dimension world. Returns the loaded/reused world or null. */
    private World loadOrGetDimension(String worldName, World.Environment environment) {
        // Callers ignore the returned world; null means creation threw and a warning was logged.
        World existing = Bukkit.getWorld(worldName);
        if (existing != null) {
            return existing;
        }

        // Dimensions are created without the isMapLoadable check.
        WorldCreator creator = new WorldCreator(worldName);
        creator.environment(environment);
        try {
            return creator.createWorld();
        } catch (Exception e) {
            Bukkit.getLogger().warning("[FK] Failed to load dimension " + worldName + ": " + e.getMessage());
            return null;
        }
    }

    /** Ensures all loaded configured maps have their nether+end dimensions loaded. */
    public void loadAllDimensions() {
        // Only maps whose overworld is already loaded get their dimensions loaded here.
        for (String mapName : getConfiguredMapNames()) {
            World over = Bukkit.getWorld(mapName);
            if (over == null) continue; // map not loaded yet, will load on first switch
            loadOrGetDimension(mapName + "_nether", World.Environment.NETHER);
            loadOrGetDimension(mapName + "_the_end", World.Environment.THE_END);
        }
    }

    /**
     * Reads description.json from the map's world folder; a missing or unreadable file gives an
     * empty description rather than null, so the cache holds an entry for every map read. "teams"
     * takes precedence over "teamCount".
     */
    private MapDescription readMapDescription(String mapName) {
        File worldFolder = new File(Bukkit.getWorldContainer(), mapName);
        File descriptionFile = new File(worldFolder, "description.json");
        if (!descriptionFile.exists() || !descriptionFile.isFile()) {
            return new MapDescription(null, null, null);
        }

        try {
            // Fields are found by pattern match, not a full JSON parse, so the first occurrence of
            // a key anywhere in the text wins, even inside a nested object.
            String json = new String(Files.readAllBytes(descriptionFile.toPath()), StandardCharsets.UTF_8);
            String creator = extractStringField(json, "creator");
            String description = extractStringField(json, "description");
            Integer teams = extractIntField(json, "teams");
            if (teams == null) {
                teams = extractIntField(json, "teamCount");
            }
            return new MapDescription(creator, description, teams);
        } catch (Exception ignored) {
            return new MapDescription(null, null, null);
        }
    }

    /**
     * Matches "key" : "value" where the value may contain backslash escapes, then undoes only \n,
     * \" and \\; other escapes stay as written. For "creator": "Team \"Red\"" the result is Team
     * "Red".
     */
    private String extractStringField(String json, String key) {
        if (json == null || key == null) {
            return null;
        }

        Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*\\\"((?:[^\\\"\\\\]|\\\\.)*)\\\"");
        Matcher matcher = pattern.matcher(json);
        if (!matcher.find()) {
            return null;
        }

        String raw = matcher.group(1);
        return raw.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Splits on LF or CRLF; a blank paragraph becomes a lore line holding a single space so the
     * gap stays visible, and every line is dark gray italic.
     */
    private void addWrappedDescriptionLore(List<String> lore, String description) {
        if (lore == null || description == null) {
            return;
        }

        String[] paragraphs = description.split("\\r?\\n");
        for (String paragraph : paragraphs) {
            String trimmed = paragraph == null ? "" : paragraph.trim();
            if (trimmed.isEmpty()) {
                lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + " ");
                continue;
            }

            for (String line : wrapText(trimmed, DESCRIPTION_LORE_LINE_LENGTH)) {
                lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + line);
            }
        }
    }

    /**
     * Greedy wrap: words join a line while the line stays within the limit. With a limit of 10,
     * "alpha beta gamma" gives "alpha beta" (exactly 10) and "gamma"; a word longer than the limit
     * is cut into pieces of that length, so a 26-letter word gives two 10-letter lines and its
     * last 6 letters start the next line.
     */
    private List<String> wrapText(String text, int maxLineLength) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }

        String[] words = text.trim().split("\\s+");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            if (word == null || word.isEmpty()) {
                continue;
            }

            // Any partly built line is flushed before the long pieces so lines keep their original
            // order.
            while (word.length() > maxLineLength) {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine.setLength(0);
                }
                lines.add(word.substring(0, maxLineLength));
                word = word.substring(maxLineLength);
            }

            int projectedLength = currentLine.length() == 0 ? word.length() : currentLine.length() + 1 + word.length();
            if (projectedLength > maxLineLength) {
                lines.add(currentLine.toString());
                currentLine.setLength(0);
            }

            if (currentLine.length() > 0) {
                currentLine.append(' ');
            }
            currentLine.append(word);
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * Accepts only an unquoted integer: "teams": "4" gives null, and a value such as 99999999999
     * matches the pattern but overflows parseInt, which also gives null.
     */
    private Integer extractIntField(String json, String key) {
        if (json == null || key == null) {
            return null;
        }

        Pattern pattern = Pattern.compile("\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(-?\\d+)");
        Matcher matcher = pattern.matcher(json);
        if (!matcher.find()) {
            return null;
        }

        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
