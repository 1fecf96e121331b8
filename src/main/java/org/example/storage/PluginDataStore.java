/*
 * Saves the plugin's game setup and progress to one YAML file per map profile, and loads it back
 * into the team, settings, game-state, death-cap, stats and king-of-the-hill managers. The
 * constructor works out which profile file is active from a small metadata file, with a fallback
 * to a key in data.yml, and uses data.yml when the profile file is missing. load() reads every
 * section into the managers and then applies the stored spawn point and difficulties to worlds,
 * while save() copies manager state into the same in-memory configuration and writes it to disk.
 * The location, difficulty and last-location accessors share that in-memory configuration and load
 * it lazily if load() has not run yet. switchToMapProfile saves the current file, points dataFile
 * at the new profile and reloads, so every manager moves to that profile's state.
 */
package org.example.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.example.game.GameStateManager;
import org.example.koth.KothManager;
import org.example.listener.GameplayCapListener;
import org.example.settings.SettingsManager;
import org.example.stats.PlayerStatsManager;
import org.example.team.TeamData;
import org.example.team.TeamManager;

/**
 * Most public accessors are synchronized on this instance, but load() and save() are not;
 * switchToMapProfile holds the lock while it calls both.
 */
public class PluginDataStore {

    private final JavaPlugin plugin;
    private final TeamManager teamManager;
    private final SettingsManager settingsManager;
    private final GameStateManager gameStateManager;
    private final GameplayCapListener gameplayCapListener;
    private final PlayerStatsManager playerStatsManager;
    private final KothManager kothManager;
    /**
     * Fixed path of data.yml in the plugin folder, used both for the "default" profile and as the
     * legacy source of the active profile name.
     */
    private final File defaultDataFile;
    private final File mapProfilesFolder;
    /**
     * The file that load() and save() currently use. It is defaultDataFile for the "default"
     * profile and map-profiles/<sanitized name>.yml otherwise, and it is replaced on every profile
     * switch.
     */
    private File dataFile;
    /**
     * "default" is compared case-insensitively throughout, so any casing of it selects data.yml.
     */
    private String activeMapProfileName = "default";
    /**
     * True only while load() runs. save() returns at once while it is set.
     */
    private boolean loading;
    /**
     * Shared in-memory copy of dataFile. It is null until first use, and the getters and setters
     * load it on demand.
     */
    private YamlConfiguration configuration;
    
    // The active profile is stored in a small metadata file in the plugin folder (not in map-profiles)
    private static final String ACTIVE_PROFILE_FILE_NAME = "active-profile.yml";
    
    /**
     * Writes a new configuration holding only the profile name, so the whole metadata file is
     * replaced. A failed write is only logged, so the next start may resolve a different profile
     * than the one active now.
     */
    private void saveActiveProfile() {
        File file = new File(plugin.getDataFolder(), ACTIVE_PROFILE_FILE_NAME);
        YamlConfiguration config = new YamlConfiguration();
        config.set("activeMapProfile", activeMapProfileName);
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save active profile: " + exception.getMessage());
        }
    }
    
    /**
     * Order of sources: the metadata file first, then the legacy meta key in data.yml, then
     * "default". A blank or missing value gives "default", and surrounding spaces are removed, so
     * "  arena1 " becomes "arena1".
     */
    private String loadActiveProfile() {
        File file = new File(plugin.getDataFolder(), ACTIVE_PROFILE_FILE_NAME);
        if (file.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            String name = config.getString("activeMapProfile", "default");
            return (name == null || name.trim().isEmpty()) ? "default" : name.trim();
        }
        // Migration path: check if data.yml has the activeMapProfileName
        if (defaultDataFile.exists()) {
            // Only a non-default name counts as something to migrate. A stored "default" falls
            // through to the same result at the end.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(defaultDataFile);
            String name = config.getString("meta.activeMapProfileName", "default");
            if (name != null && !name.trim().isEmpty() && !"default".equalsIgnoreCase(name.trim())) {
                plugin.getLogger().info("[FK] Migrating active profile from data.yml: " + name.trim());
                return name.trim();
            }
        }
        return "default";
    }

    /**
     * Only resolves the file to use; nothing is read into the managers here, so load() must be
     * called separately before the managers hold stored data.
     */
    public PluginDataStore(JavaPlugin plugin, TeamManager teamManager, SettingsManager settingsManager,
                           GameStateManager gameStateManager, GameplayCapListener gameplayCapListener,
                           PlayerStatsManager playerStatsManager, KothManager kothManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.settingsManager = settingsManager;
        this.gameStateManager = gameStateManager;
        this.gameplayCapListener = gameplayCapListener;
        this.playerStatsManager = playerStatsManager;
        this.kothManager = kothManager;
        this.defaultDataFile = new File(plugin.getDataFolder(), "data.yml");
        this.mapProfilesFolder = new File(plugin.getDataFolder(), "map-profiles");
        // Resolved here so that dataFile is set before any accessor or save() can touch it.
        this.activeMapProfileName = loadActiveProfile();

        if ("default".equalsIgnoreCase(this.activeMapProfileName)) {
            this.dataFile = defaultDataFile;
        } else {
            // The folder is created so that a later createNewFile for the profile file has a
            // parent directory.
            if (!mapProfilesFolder.exists()) {
                mapProfilesFolder.mkdirs();
            }
            this.dataFile = new File(mapProfilesFolder, toProfileFileName(this.activeMapProfileName));

            // For example, if the metadata names "arena1" but map-profiles/arena1.yml is absent,
            // the store drops back to data.yml instead of starting an empty arena1 file.
            if (!this.dataFile.exists()) {
                plugin.getLogger().warning("[FK] Profile file not found for '" + this.activeMapProfileName + "': " + this.dataFile.getAbsolutePath() + " — falling back to default.");
                this.activeMapProfileName = "default";
                this.dataFile = defaultDataFile;
            }
        }

        // Persist the resolved active profile
        saveActiveProfile();
        plugin.getLogger().info("[FK][Debug] PluginDataStore initialized with profile: '" + this.activeMapProfileName + "' -> " + this.dataFile.getAbsolutePath());
    }

    /**
     * Returns false only for a null or blank name. Any other name is accepted, and a profile
     * without a file yet is created empty and loaded with every default.
     */
    public synchronized boolean switchToMapProfile(String mapName) {
        if (mapName == null || mapName.trim().isEmpty()) {
            return false;
        }

        // Runs before dataFile changes, so the current managers' state goes into the old profile's
        // file. Without it, changes since the last save would be lost when load() overwrites the
        // managers.
        save();

        String trimmed = mapName.trim();
        // Any casing of "default" maps back to data.yml and the name is stored in lowercase.
        if ("default".equalsIgnoreCase(trimmed)) {
            this.dataFile = defaultDataFile;
            this.activeMapProfileName = "default";
        } else {
            if (!mapProfilesFolder.exists()) {
                mapProfilesFolder.mkdirs();
            }
            // The file name is sanitized but the stored profile name keeps its original form.
            // "Castle Siege" uses Castle_Siege.yml while the name stays "Castle Siege". "a b" and
            // "a_b" share the file a_b.yml.
            this.dataFile = new File(mapProfilesFolder, toProfileFileName(trimmed));
            this.activeMapProfileName = trimmed;
        }

        // Persist the new active profile
        saveActiveProfile();

        // Drops the previous profile's configuration so nothing from it stays in memory before
        // load() reads the new file.
        configuration = null;
        load();
        return true;
    }

    public synchronized String getActiveMapProfileName() {
        return activeMapProfileName;
    }

    /**
     * A null location or one without a world removes all six start-location keys. Otherwise it
     * stores the exact coordinates and also moves the world spawn.
     */
    public synchronized void setGameStartLocation(Location location) {
        ensureFileExists();
        // Lazy load, used by every accessor, so these methods work even if load() has not run.
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }
        if (location == null || location.getWorld() == null) {
            configuration.set("game.startLocation.world", null);
            configuration.set("game.startLocation.x", null);
            configuration.set("game.startLocation.y", null);
            configuration.set("game.startLocation.z", null);
            configuration.set("game.startLocation.yaw", null);
            configuration.set("game.startLocation.pitch", null);
            save();
            return;
        }
        configuration.set("game.startLocation.world", location.getWorld().getName());
        configuration.set("game.startLocation.x", location.getX());
        configuration.set("game.startLocation.y", location.getY());
        configuration.set("game.startLocation.z", location.getZ());
        configuration.set("game.startLocation.yaw", location.getYaw());
        configuration.set("game.startLocation.pitch", location.getPitch());
        // save() also writes every manager's current state, not only the new keys.
        save();
        try {
            // The spawn uses block coordinates, which are floored: x 10.7 becomes 10 and x -0.5
            // becomes -1. A failure here is swallowed, so the stored location is kept either way.
            location.getWorld().setSpawnLocation(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when no world name is stored or when the world cannot be loaded.
     */
    public synchronized Location getGameStartLocation() {
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }
        String worldName = configuration.getString("game.startLocation.world", null);
        if (worldName == null || worldName.trim().isEmpty()) {
            return null;
        }

        // A world that is not loaded yet, such as a profile's map world after a restart, is loaded
        // or generated through WorldCreator before the location is built.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            world = new WorldCreator(worldName).createWorld();
            if (world == null) {
                return null;
            }
        }

        // A missing coordinate falls back to the world's spawn, and a missing yaw or pitch falls
        // back to 0.
        double x = configuration.getDouble("game.startLocation.x", world.getSpawnLocation().getX());
        double y = configuration.getDouble("game.startLocation.y", world.getSpawnLocation().getY());
        double z = configuration.getDouble("game.startLocation.z", world.getSpawnLocation().getZ());
        float yaw = (float) configuration.getDouble("game.startLocation.yaw", 0.0D);
        float pitch = (float) configuration.getDouble("game.startLocation.pitch", 0.0D);
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Same layout as the game start location but under map.switchLocation. It is stored in the
     * active profile's file, so each profile keeps its own switch point. Unlike the start
     * location, it does not touch the world spawn.
     */
    public synchronized void setMapSwitchLocation(Location location) {
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }
        if (location == null || location.getWorld() == null) {
            configuration.set("map.switchLocation.world", null);
            configuration.set("map.switchLocation.x", null);
            configuration.set("map.switchLocation.y", null);
            configuration.set("map.switchLocation.z", null);
            configuration.set("map.switchLocation.yaw", null);
            configuration.set("map.switchLocation.pitch", null);
            save();
            return;
        }

        configuration.set("map.switchLocation.world", location.getWorld().getName());
        configuration.set("map.switchLocation.x", location.getX());
        configuration.set("map.switchLocation.y", location.getY());
        configuration.set("map.switchLocation.z", location.getZ());
        configuration.set("map.switchLocation.yaw", location.getYaw());
        configuration.set("map.switchLocation.pitch", location.getPitch());
        save();
        plugin.getLogger().info(
                "[FK][Debug] Saved map switch point for profile '" + activeMapProfileName + "' -> "
                        + location.getWorld().getName()
                        + " @ " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ()
        );
    }

    /**
     * Mirrors getGameStartLocation for the map.switchLocation keys, including loading the world on
     * demand and using spawn coordinates for any missing axis.
     */
    public synchronized Location getMapSwitchLocation() {
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }

        String worldName = configuration.getString("map.switchLocation.world", null);
        if (worldName == null || worldName.trim().isEmpty()) {
            return null;
        }

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            world = new WorldCreator(worldName).createWorld();
            if (world == null) {
                return null;
            }
        }

        double x = configuration.getDouble("map.switchLocation.x", world.getSpawnLocation().getX());
        double y = configuration.getDouble("map.switchLocation.y", world.getSpawnLocation().getY());
        double z = configuration.getDouble("map.switchLocation.z", world.getSpawnLocation().getZ());
        float yaw = (float) configuration.getDouble("map.switchLocation.yaw", 0.0D);
        float pitch = (float) configuration.getDouble("map.switchLocation.pitch", 0.0D);
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Null arguments are ignored. The difficulty is stored under worlds.<world name>.difficulty as
     * the enum name and then applied to the live world, and a failure to apply is swallowed.
     */
    public synchronized void setWorldDifficulty(World world, Difficulty difficulty) {
        if (world == null || difficulty == null) {
            return;
        }
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }
        configuration.set("worlds." + world.getName() + ".difficulty", difficulty.name());
        save();
        try {
            world.setDifficulty(difficulty);
        } catch (Exception ignored) {
        }
    }

    /**
     * Parsing ignores case and surrounding spaces, so "hard" gives HARD. A missing, blank or
     * unknown value returns null instead of throwing.
     */
    public synchronized Difficulty getWorldDifficulty(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) {
            return null;
        }
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }
        String raw = configuration.getString("worlds." + worldName + ".difficulty", null);
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        try {
            return Difficulty.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Applies only to worlds that are already loaded. Unlike the location getters, it does not
     * create or load a world, so a profile world loaded later keeps its own difficulty until this
     * runs again.
     */
    public synchronized void applyStoredWorldDifficulties() {
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }
        ConfigurationSection worldsSection = configuration.getConfigurationSection("worlds");
        if (worldsSection == null) {
            return;
        }
        for (String worldName : worldsSection.getKeys(false)) {
            // Each key is parsed through getWorldDifficulty. The monitor is reentrant, so calling
            // it while holding the lock is allowed.
            Difficulty difficulty = getWorldDifficulty(worldName);
            if (difficulty == null) {
                continue;
            }
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                try {
                    world.setDifficulty(difficulty);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Uses getGameStartLocation, which may load the world, and moves the world spawn to the stored
     * point's block coordinates.
     */
    public synchronized void applyGameStartLocationToWorld() {
        Location location = getGameStartLocation();
        if (location == null || location.getWorld() == null) {
            return;
        }
        try {
            location.getWorld().setSpawnLocation(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the whole file every time, so any unsaved in-memory edits are replaced by what is on
     * disk. Every manager that is present is overwritten, and a key missing from the file sets
     * that manager's value to the default given here.
     */
    public void load() {
        // Set first and cleared in the finally block, so a save() during a partial restore cannot
        // write a mix of old and new values, and an exception while parsing does not leave saving
        // switched off.
        loading = true;

        plugin.getLogger().info("[FK][Debug] Loading profile: '" + activeMapProfileName + "' from file: " + dataFile.getAbsolutePath());
        try {
            ensureFileExists();
            configuration = YamlConfiguration.loadConfiguration(dataFile);

            settingsManager.setBaseMessagesEnabled(configuration.getBoolean("settings.baseMessagesEnabled", false));
            // Files without the newer key use the legacy baseMessagesSelfOnly value as the
            // chest-room setting.
            if (configuration.contains("settings.chestRoomMessagesEnabled")) {
                settingsManager.setChestRoomMessagesEnabled(configuration.getBoolean("settings.chestRoomMessagesEnabled", true));
            } else {
                settingsManager.setChestRoomMessagesEnabled(configuration.getBoolean("settings.baseMessagesSelfOnly", true));
            }
            // Restored before the binary settings below, because readBinarySetting compares legacy
            // day values against the current day.
            settingsManager.setCurrentDay(configuration.getInt("settings.currentDay", 0));
            // Each cap day accepts either the day number or a legacy on/off flag; see
            // readActivationDay.
            settingsManager.setNetherCapDay(readActivationDay("settings.netherCapDay", "settings.netherCapEnabled", 0));
            settingsManager.setEndCapDay(readActivationDay("settings.endCapDay", "settings.endCapEnabled", 0));
            settingsManager.setPvpCapDay(readActivationDay("settings.pvpCapDay", "settings.pvpCapEnabled", 0));
            settingsManager.setTntCapDay(readActivationDay("settings.tntCapDay", "settings.tntCapEnabled", 0));
            settingsManager.setFriendlyFireEnabled(readBinarySetting("settings.friendlyFireEnabled", "settings.friendlyFireDay", false));
            settingsManager.setHealthBelowNameEnabled(readBinarySetting("settings.healthBelowNameEnabled", "settings.healthBelowNameDay", false));
            settingsManager.setDayHudEnabled(configuration.getBoolean("settings.dayHudEnabled", true));
            settingsManager.setNightVisionEnabled(configuration.getBoolean("settings.nightVisionEnabled", false));
            settingsManager.setCavePlaceYLimit(configuration.getInt("settings.cavePlaceYLimit", 50));
            settingsManager.setEnderPearlEnabled(configuration.getBoolean("settings.enderPearlEnabled", true));
            settingsManager.setChargedCreeperDropTntEnabled(configuration.getBoolean("settings.chargedCreeperDropTntEnabled", false));
            settingsManager.setChargedCreeperSpawnChance(configuration.getInt("settings.chargedCreeperSpawnChance", 0));
            settingsManager.setTntClimbEnabled(configuration.getBoolean("settings.tntClimbEnabled", true));
            settingsManager.setCompassEnabled(configuration.getBoolean("settings.compassEnabled", false));
            settingsManager.setAutoPauseOnQuitEnabled(configuration.getBoolean("settings.autoPauseOnQuitEnabled", false));
            settingsManager.setBucketAssaultEnabled(configuration.getBoolean("settings.bucketAssaultEnabled", true));
            settingsManager.setNetherAssaultEnabled(configuration.getBoolean("settings.netherAssaultEnabled", true));
            settingsManager.setPotionsEnabled(configuration.getBoolean("settings.potionsEnabled", true));
            settingsManager.setColoredNamesEnabled(configuration.getBoolean("settings.coloredNamesEnabled", true));
            settingsManager.setBaseCaptureTimeSeconds(configuration.getInt("settings.baseCaptureTimeSeconds", 30));
            settingsManager.setBaseCaptureRequiredPlayers(configuration.getInt("settings.baseCaptureRequiredPlayers", 1));
            settingsManager.setHungerConsumptionRate(configuration.getDouble("settings.hungerConsumptionRate", 1.0));
            // A non-integer value such as "none" gives null, the same as a missing key.
            if (configuration.contains("settings.deathLimit")) {
                settingsManager.setDeathLimit(configuration.isInt("settings.deathLimit") ? configuration.getInt("settings.deathLimit") : null);
            } else {
                settingsManager.setDeathLimit(null);
            }

            // Entries containing ":" are full block keys. They are kept word for word when
            // fromBlockKey accepts them. Plain material names are turned into a block key with
            // data value 0, and names that are unknown or not blocks are dropped.
            Set<String> allowedBlocks = new HashSet<>();
            for (String materialName : configuration.getStringList("settings.allowedPlaceBlocks")) {
                if (materialName.contains(":")) {
                    ItemStack stack = settingsManager.fromBlockKey(materialName);
                    if (stack != null) {
                        allowedBlocks.add(materialName);
                    }
                    continue;
                }
                Material material = Material.getMaterial(materialName);
                if (material != null && material.isBlock()) {
                    allowedBlocks.add(settingsManager.toBlockKey(material, (byte) 0));
                }
            }
            settingsManager.setGloballyAllowedPlaceBlocks(allowedBlocks);
            // Only real ItemStack entries are kept, and each is cloned so the manager does not
            // share objects with the configuration.
            List<?> serializedLoadout = configuration.getList("settings.baseLoadout");
            List<ItemStack> loadoutItems = new ArrayList<>();
            if (serializedLoadout != null) {
                for (Object raw : serializedLoadout) {
                    if (raw instanceof ItemStack) {
                        loadoutItems.add(((ItemStack) raw).clone());
                    }
                }
            }
            settingsManager.setBaseLoadoutItems(loadoutItems);

            // Teams are cleared first so that teams missing from the file do not survive a reload
            // or profile switch.
            teamManager.clearTeams();
            int nextTeamNumber = configuration.getInt("teams.nextId", 1);
            ConfigurationSection teamsSection = configuration.getConfigurationSection("teams.entries");
            if (teamsSection != null) {
                for (String key : teamsSection.getKeys(false)) {
                    ConfigurationSection teamSection = teamsSection.getConfigurationSection(key);
                    if (teamSection == null) {
                        continue;
                    }
                    // Section keys under teams.entries are the team numbers that save() writes.
                    int id = Integer.parseInt(key);
                    TeamData team = new TeamData(id, teamSection.getString("name", "Team" + id));
                    team.color = DyeColor.valueOf(teamSection.getString("color", "WHITE"));
                    team.baseRadius = teamSection.getInt("base.radius", 0);

                    // When no world is stored, or the world cannot be loaded, the team's base
                    // center is not set and keeps the value TeamData starts with.
                    String worldName = teamSection.getString("base.world", null);
                    if (worldName != null) {
                        // A world that is not loaded yet (a map profile's world after a restart)
                        // is loaded, as the location getters do.
                        World world = Bukkit.getWorld(worldName);
                        if (world == null) {
                            world = new WorldCreator(worldName).createWorld();
                        }
                        if (world != null) {
                            double x = teamSection.getDouble("base.x", 0.0D);
                            double y = teamSection.getDouble("base.y", 0.0D);
                            double z = teamSection.getDouble("base.z", 0.0D);
                            team.baseCenter = new Location(world, x, y, z);
                        }
                    }

                    // Member strings that are not valid UUIDs are skipped.
                    for (String memberString : teamSection.getStringList("members")) {
                        try {
                            team.members.add(UUID.fromString(memberString));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }

                    // Teams go straight into the manager's map, keyed by the same number as the
                    // file.
                    teamManager.getTeams().put(id, team);
                }
            }
            // Applied after the teams are rebuilt, with 1 as the default for a file that has no
            // teams.
            teamManager.setNextTeamNumber(nextTeamNumber);

            if (gameStateManager != null) {
                // Negative stored time is clamped, so -500 becomes 0.
                gameStateManager.setPersistedPlayedMillis(Math.max(0L, configuration.getLong("game.elapsedMillis", 0L)));
                restoreGameState();
            }

            if (gameplayCapListener != null) {
                // Only entries keyed by a valid UUID are kept, and negative counts become 0. The
                // listener receives a full replacement map even when the file has no deaths.
                Map<UUID, Integer> loadedDeaths = new HashMap<>();
                ConfigurationSection deathsSection = configuration.getConfigurationSection("deaths.used");
                if (deathsSection != null) {
                    for (String key : deathsSection.getKeys(false)) {
                        try {
                            UUID playerId = UUID.fromString(key);
                            int usedDeaths = Math.max(0, deathsSection.getInt(key, 0));
                            loadedDeaths.put(playerId, usedDeaths);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                gameplayCapListener.setDeathCounts(loadedDeaths);
            }

            if (playerStatsManager != null) {
                Map<UUID, PlayerStatsManager.PlayerStats> loadedStats = new HashMap<>();
                // The current layout keeps stats under playerStats.global. Older files keep player
                // sections directly under playerStats, which is read only when global is absent.
                // Keys that are not UUIDs throw inside the try block and are skipped.
                ConfigurationSection statsSection = configuration.getConfigurationSection("playerStats.global");
                if (statsSection == null) {
                    statsSection = configuration.getConfigurationSection("playerStats");
                }
                if (statsSection != null) {
                    for (String key : statsSection.getKeys(false)) {
                        try {
                            UUID playerId = UUID.fromString(key);
                            ConfigurationSection playerSection = statsSection.getConfigurationSection(key);
                            if (playerSection == null) {
                                continue;
                            }

                            PlayerStatsManager.PlayerStats stats = new PlayerStatsManager.PlayerStats();
                            stats.setKills(playerSection.getInt("kills", 0));
                            stats.setDeaths(playerSection.getInt("deaths", 0));
                            stats.setOresMined(playerSection.getInt("oresMined", 0));
                            stats.setAnimalsKilled(playerSection.getInt("animalsKilled", 0));
                            stats.setBasesCaptured(playerSection.getInt("basesCaptured", 0));
                            stats.setGamesWon(playerSection.getInt("gamesWon", 0));
                            loadedStats.put(playerId, stats);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }

                // The loaded global map is installed before resetAll is called.
                playerStatsManager.setAllGlobal(loadedStats);
                playerStatsManager.resetAll();
            }

            if (kothManager != null) {
                // Defaults for a file without KotH data: disabled, 1 reward, days 1 to 10, radius
                // 0, 32-second capture.
                kothManager.setEnabled(configuration.getBoolean("koth.enabled", false));
                kothManager.setRewardCount(configuration.getInt("koth.rewardCount", 1));
                kothManager.setStartDay(configuration.getInt("koth.startDay", 1));
                kothManager.setEndDay(configuration.getInt("koth.endDay", 10));
                kothManager.setZoneRadius(configuration.getInt("koth.zoneRadius", 0));
                kothManager.setCaptureTimeSeconds(configuration.getInt("koth.captureTimeSeconds", 32));

                // The zone center is set only when its world is stored and can be loaded or
                // created. Otherwise the manager keeps whatever center it already had.
                String zoneWorldName = configuration.getString("koth.zoneWorld", null);
                if (zoneWorldName != null) {
                    World world = Bukkit.getWorld(zoneWorldName);
                    if (world == null) {
                        world = new WorldCreator(zoneWorldName).createWorld();
                    }
                    if (world != null) {
                        double x = configuration.getDouble("koth.zoneX", 0.0D);
                        double y = configuration.getDouble("koth.zoneY", 0.0D);
                        double z = configuration.getDouble("koth.zoneZ", 0.0D);
                        kothManager.setZoneCenter(new Location(world, x, y, z));
                    }
                }

                List<?> serializedRewards = configuration.getList("koth.rewards");
                List<ItemStack> rewardItems = new ArrayList<>();
                if (serializedRewards != null) {
                    for (Object raw : serializedRewards) {
                        if (raw instanceof ItemStack) {
                            rewardItems.add(((ItemStack) raw).clone());
                        }
                    }
                }
                kothManager.setRewardItems(rewardItems);
            }

            // Runs after the managers are restored. Both steps read the configuration that was
            // just loaded, so a new profile's spawn and difficulties take effect on switch.
            applyGameStartLocationToWorld();
            applyStoredWorldDifficulties();
        } finally {
            loading = false;
        }
    }

    /**
     * Writes into the existing in-memory configuration, so keys this method never sets (start and
     * switch locations, world difficulties, player last locations) stay as they are there. It
     * returns immediately while load() is running.
     */
    public void save() {
        if (loading) {
            return;
        }
        ensureFileExists();
        if (configuration == null) {
            // With no configuration in memory, it starts from an empty one, so the file afterwards
            // holds only the keys written below.
            configuration = new YamlConfiguration();
        }

        configuration.set("settings.baseMessagesEnabled", settingsManager.isBaseMessagesEnabled());
        configuration.set("settings.chestRoomMessagesEnabled", settingsManager.isChestRoomMessagesEnabled());
        configuration.set("settings.netherCapDay", settingsManager.getNetherCapDay());
        configuration.set("settings.endCapDay", settingsManager.getEndCapDay());
        configuration.set("settings.pvpCapDay", settingsManager.getPvpCapDay());
        configuration.set("settings.tntCapDay", settingsManager.getTntCapDay());
        configuration.set("settings.friendlyFireEnabled", settingsManager.isFriendlyFireEnabled());
        configuration.set("settings.healthBelowNameEnabled", settingsManager.isHealthBelowNameEnabled());
        configuration.set("settings.dayHudEnabled", settingsManager.isDayHudEnabled());
        configuration.set("settings.nightVisionEnabled", settingsManager.isNightVisionEnabled());
        configuration.set("settings.cavePlaceYLimit", settingsManager.getCavePlaceYLimit());
        configuration.set("settings.enderPearlEnabled", settingsManager.isEnderPearlEnabled());
        configuration.set("settings.chargedCreeperDropTntEnabled", settingsManager.isChargedCreeperDropTntEnabled());
        configuration.set("settings.chargedCreeperSpawnChance", settingsManager.getChargedCreeperSpawnChance());
        configuration.set("settings.tntClimbEnabled", settingsManager.isTntClimbEnabled());
        configuration.set("settings.compassEnabled", settingsManager.isCompassEnabled());
        configuration.set("settings.autoPauseOnQuitEnabled", settingsManager.isAutoPauseOnQuitEnabled());
        configuration.set("settings.bucketAssaultEnabled", settingsManager.isBucketAssaultEnabled());
        configuration.set("settings.netherAssaultEnabled", settingsManager.isNetherAssaultEnabled());
        configuration.set("settings.potionsEnabled", settingsManager.isPotionsEnabled());
        configuration.set("settings.coloredNamesEnabled", settingsManager.isColoredNamesEnabled());
        configuration.set("settings.baseCaptureTimeSeconds", settingsManager.getBaseCaptureTimeSeconds());
        configuration.set("settings.baseCaptureRequiredPlayers", settingsManager.getBaseCaptureRequiredPlayers());
        configuration.set("settings.hungerConsumptionRate", settingsManager.getHungerConsumptionRate());
        // A null death limit removes the key, which load() reads back as null.
        configuration.set("settings.deathLimit", settingsManager.getDeathLimit());

        // Blank block keys are left out so load() does not receive empty entries.
        List<String> allowedBlocks = new ArrayList<>();
        for (String blockKey : settingsManager.getGloballyAllowedPlaceBlocks()) {
            if (blockKey == null || blockKey.trim().isEmpty()) {
                continue;
            }
            allowedBlocks.add(blockKey);
        }
        configuration.set("settings.allowedPlaceBlocks", allowedBlocks);
        List<ItemStack> baseLoadoutItems = new ArrayList<>();
        for (ItemStack item : settingsManager.getBaseLoadoutItems()) {
            // Empty slots and air are left out of the saved loadout, and the same filter is used
            // for KotH rewards below.
            if (item == null || item.getType() == null || item.getType() == Material.AIR) {
                continue;
            }
            baseLoadoutItems.add(item);
        }
        configuration.set("settings.baseLoadout", baseLoadoutItems);

        configuration.set("settings.currentDay", settingsManager.getCurrentDay());

        // With no game-state manager the file records "stopped", not running and not paused, and
        // zero elapsed time.
        String persistedGameState = gameStateManager == null ? "stopped" : gameStateManager.getPersistedState();
        configuration.set("game.state", persistedGameState);
        // These two flags are written alongside the state string, and restoreGameState prefers
        // them whenever either one is present.
        configuration.set("game.running", gameStateManager != null && gameStateManager.isRunning());
        configuration.set("game.paused", gameStateManager != null && gameStateManager.isPaused());
        configuration.set("game.elapsedMillis", gameStateManager == null ? 0L : gameStateManager.getPersistedPlayedMillis());
        // The section is cleared before it is rewritten, so players missing from the current
        // snapshot are removed from the file. Negative counts are saved as 0.
        configuration.set("deaths.used", null);
        if (gameplayCapListener != null) {
            for (Map.Entry<UUID, Integer> deathEntry : gameplayCapListener.getDeathCountsSnapshot().entrySet()) {
                configuration.set("deaths.used." + deathEntry.getKey().toString(), Math.max(0, deathEntry.getValue()));
            }
        }

        // Clearing the whole playerStats section also removes the legacy flat layout, so the next
        // load finds playerStats.global and uses it.
        configuration.set("playerStats", null);
        configuration.set("playerStats.global", null);
        if (playerStatsManager != null) {
            for (Map.Entry<UUID, PlayerStatsManager.PlayerStats> entry : playerStatsManager.getGlobalSnapshot().entrySet()) {
                String path = "playerStats.global." + entry.getKey().toString();
                PlayerStatsManager.PlayerStats stats = entry.getValue();
                configuration.set(path + ".kills", stats.getKills());
                configuration.set(path + ".deaths", stats.getDeaths());
                configuration.set(path + ".oresMined", stats.getOresMined());
                configuration.set(path + ".animalsKilled", stats.getAnimalsKilled());
                configuration.set(path + ".basesCaptured", stats.getBasesCaptured());
                configuration.set(path + ".gamesWon", stats.getGamesWon());
            }
        }

        if (kothManager != null) {
            configuration.set("koth.enabled", kothManager.isEnabled());
            configuration.set("koth.rewardCount", kothManager.getRewardCount());
            configuration.set("koth.startDay", kothManager.getStartDay());
            configuration.set("koth.endDay", kothManager.getEndDay());
            configuration.set("koth.zoneRadius", kothManager.getZoneRadius());
            configuration.set("koth.captureTimeSeconds", kothManager.getCaptureTimeSeconds());

            // With no zone center, or a center without a world, the zone keys are removed so
            // load() leaves the center unset.
            if (kothManager.getZoneCenter() != null && kothManager.getZoneCenter().getWorld() != null) {
                configuration.set("koth.zoneWorld", kothManager.getZoneCenter().getWorld().getName());
                configuration.set("koth.zoneX", kothManager.getZoneCenter().getX());
                configuration.set("koth.zoneY", kothManager.getZoneCenter().getY());
                configuration.set("koth.zoneZ", kothManager.getZoneCenter().getZ());
            } else {
                configuration.set("koth.zoneWorld", null);
                configuration.set("koth.zoneX", null);
                configuration.set("koth.zoneY", null);
                configuration.set("koth.zoneZ", null);
            }

            List<ItemStack> rewardItems = new ArrayList<>();
            for (ItemStack item : kothManager.getRewardItems()) {
                if (item == null || item.getType() == null || item.getType() == Material.AIR) {
                    continue;
                }
                rewardItems.add(item);
            }
            configuration.set("koth.rewards", rewardItems);
        }

        configuration.set("teams.nextId", teamManager.getNextTeamNumber());
        // Entries are cleared before rewriting, so deleted teams disappear from the file. Each
        // team is written under its map key, which load() parses back as the team id.
        configuration.set("teams.entries", null);
        for (Map.Entry<Integer, TeamData> entry : teamManager.getTeams().entrySet()) {
            TeamData team = entry.getValue();
            String path = "teams.entries." + entry.getKey();
            configuration.set(path + ".name", team.name);
            configuration.set(path + ".color", team.color.name());
            configuration.set(path + ".base.radius", team.baseRadius);
            if (team.baseCenter != null && team.baseCenter.getWorld() != null) {
                configuration.set(path + ".base.world", team.baseCenter.getWorld().getName());
                configuration.set(path + ".base.x", team.baseCenter.getX());
                configuration.set(path + ".base.y", team.baseCenter.getY());
                configuration.set(path + ".base.z", team.baseCenter.getZ());
            } else {
                configuration.set(path + ".base.world", null);
                configuration.set(path + ".base.x", null);
                configuration.set(path + ".base.y", null);
                configuration.set(path + ".base.z", null);
            }
            // Members are written as UUID strings, which load() turns back into UUIDs and skips if
            // they fail to parse.
            configuration.set(path + ".members", team.members.stream().map(UUID::toString).toArray(String[]::new));
        }

        try {
            // The whole configuration is written to the active profile's file, and a failure is
            // only logged.
            configuration.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save data.yml: " + exception.getMessage());
        }
    }

    /**
     * Creates the plugin folder and an empty data file when they are missing. An empty file loads
     * as an empty configuration, so every default in load() applies. A failure to create the file
     * is only logged.
     */
    private void ensureFileExists() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException exception) {
                plugin.getLogger().severe("Could not create data.yml: " + exception.getMessage());
            }
        }
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_". For
     * example, "My Map!" becomes "My_Map_.yml".
     */
    private String toProfileFileName(String mapName) {
        String normalized = mapName.replaceAll("[^A-Za-z0-9._-]", "_");
        return normalized + ".yml";
    }

    /**
     * A stored day wins and negative days are clamped to 0. A legacy flag maps true to day 0,
     * meaning active from the start, and false to Integer.MAX_VALUE, a day never reached. For
     * example, netherCapEnabled: false gives a cap day of Integer.MAX_VALUE.
     */
    private int readActivationDay(String dayKey, String legacyBoolKey, int defaultDay) {
        if (configuration.contains(dayKey)) {
            return Math.max(0, configuration.getInt(dayKey, defaultDay));
        }
        if (configuration.contains(legacyBoolKey)) {
            return configuration.getBoolean(legacyBoolKey, defaultDay == 0) ? 0 : Integer.MAX_VALUE;
        }
        return defaultDay;
    }

    /**
     * A stored boolean wins. A legacy day is turned into "already reached": with friendlyFireDay 5
     * the result is false on current day 3 and true on day 7. This depends on currentDay having
     * been loaded earlier in load().
     */
    private boolean readBinarySetting(String boolKey, String legacyDayKey, boolean defaultValue) {
        if (configuration.contains(boolKey)) {
            return configuration.getBoolean(boolKey, defaultValue);
        }
        if (configuration.contains(legacyDayKey)) {
            int day = Math.max(0, configuration.getInt(legacyDayKey, defaultValue ? 0 : Integer.MAX_VALUE));
            return settingsManager.getCurrentDay() >= day;
        }
        return defaultValue;
    }
    
    /**
     * Older files hold only the state string. Newer ones hold running and paused flags that decide
     * the state. For example, running true with paused true restores "paused", and running false
     * gives "stopped" whatever paused says.
     */
    private void restoreGameState() {
        if (!configuration.contains("game.running") && !configuration.contains("game.paused")) {
            gameStateManager.restorePersistedState(configuration.getString("game.state", "stopped"));
            return;
        }

        boolean running = configuration.getBoolean("game.running", false);
        boolean paused = configuration.getBoolean("game.paused", false);
        if (!running) {
            gameStateManager.restorePersistedState("stopped");
        } else if (paused) {
            gameStateManager.restorePersistedState("paused");
        } else {
            gameStateManager.restorePersistedState("running");
        }
    }

    /**
     * Ignores a null player, a null location or a location without a world. Otherwise it writes
     * the configuration straight to disk instead of calling save(), so manager state is not
     * re-serialized and the loading flag is not checked.
     */
    public synchronized void setPlayerLastLocation(UUID playerId, Location location) {
        if (playerId == null || location == null || location.getWorld() == null) {
            return;
        }
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }

        // Each player's last position is stored under their UUID, and a new call overwrites the
        // previous position.
        String path = "players.lastLocation." + playerId.toString();
        configuration.set(path + ".world", location.getWorld().getName());
        configuration.set(path + ".x", location.getX());
        configuration.set(path + ".y", location.getY());
        configuration.set(path + ".z", location.getZ());
        configuration.set(path + ".yaw", location.getYaw());
        configuration.set(path + ".pitch", location.getPitch());

        try {
            configuration.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save player last location: " + exception.getMessage());
        }
    }

    /**
     * Returns null for a null id, a player with no stored world, or a world that cannot be loaded.
     * Missing coordinates fall back to that world's spawn, and missing yaw or pitch falls back to
     * 0.
     */
    public synchronized Location getPlayerLastLocation(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        ensureFileExists();
        if (configuration == null) {
            configuration = YamlConfiguration.loadConfiguration(dataFile);
        }

        String path = "players.lastLocation." + playerId.toString();
        String worldName = configuration.getString(path + ".world", null);
        if (worldName == null || worldName.trim().isEmpty()) {
            return null;
        }

        // As in the other location getters, an unloaded world is loaded or generated so the
        // returned location always has a world.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            world = new WorldCreator(worldName).createWorld();
            if (world == null) {
                return null;
            }
        }

        double x = configuration.getDouble(path + ".x", world.getSpawnLocation().getX());
        double y = configuration.getDouble(path + ".y", world.getSpawnLocation().getY());
        double z = configuration.getDouble(path + ".z", world.getSpawnLocation().getZ());
        float yaw = (float) configuration.getDouble(path + ".yaw", 0.0D);
        float pitch = (float) configuration.getDouble(path + ".pitch", 0.0D);
        return new Location(world, x, y, z, yaw, pitch);
    }
}
