/*
 * Builds the chest-style menus for the game's settings and handles what their clicks change: a
 * 54-slot settings menu in an editable or a read-only form, a global stats menu, and editors for
 * the allowed-block list and the base inventory. Editable menus place each setting at its SLOT_
 * constant, while read-only menus move the same items through getDisplaySlot and get a clock and a
 * player head that a scheduler task redraws every second. Click and chat handlers write to
 * SettingsManager, broadcast the new value to every player, and reopen the editable menu so it
 * shows the stored value. Three UUID sets record which players are in read-only views, and callers
 * clear them through clearReadOnlyViewer and clearReadOnlyInventoryViews. Collaborators given
 * through setters may be null, and each method that uses one falls back or returns early when it
 * is.
 */
package org.example.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitTask;
import org.example.game.GameStateManager;
import org.example.scoreboard.TeamSidebarManager;
import org.example.settings.SettingsManager;
import org.example.storage.PluginDataStore;
import org.example.team.TeamData;
import org.example.team.TeamManager;

public class FkSettingsCommand {
    /**
     * The live-update task compares the open top inventory's title against SETTINGS_TITLE to
     * decide whether to keep running, so any change to this text changes which menus that task
     * treats as the settings menu.
     */
    public static final String SETTINGS_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bSettings");
    public static final String GLOBAL_STATS_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bGlobal Stats");
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    /**
     * These are positions in the editable settings menu, and the click handlers compare raw
     * clicked slots against them. In a 54-slot menu the border covers rows 0 and 5 and columns 0
     * and 8, so SLOT_GAME_START_POINT (44, row 4, column 8) lies on the border and relies on being
     * set after fillBorder to replace the pane.
     */
    public static final int SLOT_NETHER_CAP = 10;
    public static final int SLOT_END_CAP = 11;
    public static final int SLOT_PVP_CAP = 12;
    public static final int SLOT_TNT_CAP = 13;
    public static final int SLOT_MAP_SWITCH_POINT = 15;
    public static final int SLOT_BASE_MESSAGES = 19;
    public static final int SLOT_CHEST_ROOM_MESSAGES = 34;
    public static final int SLOT_FRIENDLY_FIRE = 20;
    public static final int SLOT_HEALTH_BELOW_NAME = 21;
    public static final int SLOT_TNT_CLIMB = 22;
    public static final int SLOT_ENDER_PEARL = 23;
    public static final int SLOT_CHARGED_CREEPER_TNT = 24;
    public static final int SLOT_BUCKET_ASSAULT = 25;
    public static final int SLOT_NETHER_ASSAULT = 14;
    public static final int SLOT_AUTO_PAUSE_ON_QUIT = 28;
    public static final int SLOT_POTIONS = 29;
    public static final int SLOT_COMPASS = 30;
    public static final int SLOT_DAY_HUD = 31;
    public static final int SLOT_NIGHT_VISION = 32;
    public static final int SLOT_PLACE_BLOCK_CAVE = 37;
    public static final int SLOT_DEATH_LIMIT = 38;
    public static final int SLOT_HUNGER_RATE = 39;
    public static final int SLOT_BASE_CAPTURE_TIME = 42;
    public static final int SLOT_BASE_CAPTURE_REQUIRED_PLAYERS = 43;
    public static final int SLOT_COLORED_NAMES = 33;
    public static final int SLOT_GAME_START_POINT = 44;
    public static final int SLOT_ALLOWED_BLOCKS = 40;
    public static final int SLOT_BASE_LOADOUT = 41;
    /**
     * Slot 49 is in the bottom border row, so the back arrow set after fillBorder replaces the
     * pane there, and saveBaseLoadoutFromMenu skips this index when it reads the menu back.
     */
    public static final int SLOT_ALLOWED_BLOCKS_BACK = 49;
    public static final int SLOT_BASE_LOADOUT_BACK = 49;
    public static final String ALLOWED_BLOCKS_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bAllowed Blocks");
    public static final String BASE_LOADOUT_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bBase Inventory");
    /**
     * The entry at index i is where the read-only menu shows the setting at index i of
     * READ_ONLY_SOURCE_ORDER. That list has 26 entries and this one has 27, so 52 is never filled.
     * Because mapped slots reuse numbers from the editable layout (Base message shows at 28, which
     * is the editable Auto pause slot), a raw slot alone cannot tell which setting was clicked.
     */
    private static final List<Integer> READ_ONLY_LAYOUT_SLOTS = Arrays.asList(
            18, 19, 20, 21, 27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 45, 46, 47, 48, 49, 50, 51, 52
    );
    /**
     * Order fixes each setting's read-only position, for example SLOT_NETHER_CAP first maps to 18
     * and SLOT_BASE_LOADOUT last maps to 51. Map switch point and game start point are left out
     * because the read-only menu never shows them.
     */
    private static final List<Integer> READ_ONLY_SOURCE_ORDER = Arrays.asList(
            SLOT_NETHER_CAP, SLOT_END_CAP, SLOT_PVP_CAP, SLOT_TNT_CAP, SLOT_NETHER_ASSAULT,
            SLOT_BASE_MESSAGES, SLOT_CHEST_ROOM_MESSAGES,
            SLOT_FRIENDLY_FIRE, SLOT_HEALTH_BELOW_NAME, SLOT_TNT_CLIMB, SLOT_ENDER_PEARL,
            SLOT_CHARGED_CREEPER_TNT, SLOT_BUCKET_ASSAULT, SLOT_POTIONS, SLOT_AUTO_PAUSE_ON_QUIT, SLOT_COMPASS, SLOT_DAY_HUD, SLOT_NIGHT_VISION,
            SLOT_COLORED_NAMES, SLOT_PLACE_BLOCK_CAVE, SLOT_DEATH_LIMIT, SLOT_HUNGER_RATE,
            SLOT_BASE_CAPTURE_TIME, SLOT_BASE_CAPTURE_REQUIRED_PLAYERS,
            SLOT_ALLOWED_BLOCKS, SLOT_BASE_LOADOUT
    );

    private final SettingsManager settingsManager;
    private final TeamManager teamManager;
    private GameStateManager gameStateManager;
    private org.example.stats.PlayerStatsManager playerStatsManager;
    private TeamSidebarManager teamSidebarManager;
    private PluginDataStore dataStore;
    private org.bukkit.plugin.java.JavaPlugin plugin;
    /**
     * Holds players whose current settings or global stats view is read-only. A set backed by a
     * concurrent map lets the scheduler task check membership while other code adds and removes
     * entries.
     */
    private final Set<UUID> readOnlyViewers = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    private final Set<UUID> readOnlyAllowedBlocksViewers = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    private final Set<UUID> readOnlyBaseLoadoutViewers = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    /**
     * At most one live-update task per player is kept, because startReadOnlyMenuLiveUpdates
     * cancels any earlier task before it stores a new one.
     */
    private final ConcurrentHashMap<UUID, BukkitTask> readOnlyMenuTasks = new ConcurrentHashMap<UUID, BukkitTask>();
    /**
     * These are the 28 interior slots (rows 1 to 4, columns 1 to 7) that fillBorder leaves free.
     * Both the allowed-blocks and base-inventory menus place at most this many entries and stop
     * placing once the list is used up.
     */
    private static final List<Integer> ALLOWED_BLOCK_MENU_SLOTS = Arrays.asList(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    );

    /**
     * Only the settings and team managers are needed from the start. The other collaborators
     * arrive later through setters, and code that reads them checks for null.
     */
    public FkSettingsCommand(SettingsManager settingsManager, TeamManager teamManager) {
        this.settingsManager = settingsManager;
        this.teamManager = teamManager;
    }

    public void setGameStateManager(GameStateManager gameStateManager) {
        this.gameStateManager = gameStateManager;
    }

    public void setPlayerStatsManager(org.example.stats.PlayerStatsManager playerStatsManager) {
        this.playerStatsManager = playerStatsManager;
    }

    public void setTeamSidebarManager(TeamSidebarManager teamSidebarManager) {
        this.teamSidebarManager = teamSidebarManager;
    }

    public void setPluginDataStore(PluginDataStore dataStore) {
        this.dataStore = dataStore;
    }

    public void setPlugin(org.bukkit.plugin.java.JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void openSettingsMenu(Player player) {
        openSettingsMenu(player, false);
    }

    public void openReadOnlySettingsMenu(Player player) {
        openSettingsMenu(player, true);
    }

    /**
     * Callers use this to tell a read-only settings or global stats view from the editable one,
     * since both kinds of menu share the same title and slot numbers.
     */
    public boolean isReadOnlyViewer(UUID playerId) {
        return readOnlyViewers.contains(playerId);
    }

    /**
     * The viewer set is updated before the menu is built, so the live-update task and click
     * handling see the current mode. Opening the editable form removes the player from the set,
     * which ends any read-only state the player had left over.
     */
    private void openSettingsMenu(Player player, boolean readOnly) {
        if (readOnly) {
            readOnlyViewers.add(player.getUniqueId());
        } else {
            readOnlyViewers.remove(player.getUniqueId());
        }
        // Each call builds a new inventory and opens it, replacing the view the player had open.
        // This is how every handler below refreshes the displayed values.
        Inventory menu = Bukkit.createInventory(null, 54, SETTINGS_TITLE);
        // The editable form cancels the live-update task at once, instead of waiting for the
        // task's own isReadOnlyViewer check on its next run, so it cannot redraw slots 0 and 4
        // over border panes.
        if (!readOnly) {
            fillBorder(menu);
            stopReadOnlyMenuLiveUpdates(player.getUniqueId());
        }
        // The read-only form fills only the second row with panes and keeps the top row for the
        // clock at 0 and the stats head at 4, which the timer then redraws each second.
        if (readOnly) {
            fillReadOnlySecondRow(menu);
            menu.setItem(0, createReadOnlyClockItem());
            menu.setItem(4, createReadOnlyPlayerHeadItem(player));
            startReadOnlyMenuLiveUpdates(player);
        }

        // The last argument hides the "click" lore line in read-only mode, and getDisplaySlot
        // returns the raw constant when readOnly is false.
        menu.setItem(getDisplaySlot(SLOT_NETHER_CAP, readOnly), createDayCapItem(Material.OBSIDIAN, "Nether cap", settingsManager.getNetherCapDay(), settingsManager.isNetherCapEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_END_CAP, readOnly), createDayCapItem(Material.ENDER_PORTAL_FRAME, "End cap", settingsManager.getEndCapDay(), settingsManager.isEndCapEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_PVP_CAP, readOnly), createDayCapItem(Material.DIAMOND_SWORD, "PvP cap", settingsManager.getPvpCapDay(), settingsManager.isPvpCapEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_TNT_CAP, readOnly), createDayCapItem(Material.TNT, "Assault cap", settingsManager.getTntCapDay(), settingsManager.isTntCapEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_NETHER_ASSAULT, readOnly), createToggleItem("Nether assault", settingsManager.isNetherAssaultEnabled(), !readOnly));
        // The map switch point has no read-only position and is shown only to editors.
        if (!readOnly) {
            menu.setItem(SLOT_MAP_SWITCH_POINT, createInfoItem(Material.BEACON, "Map switch point", getMapSwitchPointInfo(), true));
        }

        menu.setItem(getDisplaySlot(SLOT_BASE_MESSAGES, readOnly), createToggleItem("Base message", settingsManager.isBaseMessagesEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_CHEST_ROOM_MESSAGES, readOnly), createToggleItem("Chest room message", settingsManager.isChestRoomMessagesEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_FRIENDLY_FIRE, readOnly), createToggleItem("Friendly fire", settingsManager.isFriendlyFireEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_HEALTH_BELOW_NAME, readOnly), createToggleItem("Health below name", settingsManager.isHealthBelowNameEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_TNT_CLIMB, readOnly), createToggleItem("TNT climb", settingsManager.isTntClimbEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_ENDER_PEARL, readOnly), createToggleItem("Ender pearl", settingsManager.isEnderPearlEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_CHARGED_CREEPER_TNT, readOnly), createToggleItem("Charged creeper TNT drop", settingsManager.isChargedCreeperDropTntEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_BUCKET_ASSAULT, readOnly), createToggleItem("Bucket assault", settingsManager.isBucketAssaultEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_POTIONS, readOnly), createToggleItem("Potions", settingsManager.isPotionsEnabled(), !readOnly));

        menu.setItem(getDisplaySlot(SLOT_AUTO_PAUSE_ON_QUIT, readOnly), createToggleItem("Auto pause on quit", settingsManager.isAutoPauseOnQuitEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_COMPASS, readOnly), createToggleItem("Compass HUD", settingsManager.isCompassEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_DAY_HUD, readOnly), createToggleItem("Day in hotbar", settingsManager.isDayHudEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_NIGHT_VISION, readOnly), createToggleItem("Night vision", settingsManager.isNightVisionEnabled(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_COLORED_NAMES, readOnly), createToggleItem("Colored names", settingsManager.isColoredNamesEnabled(), !readOnly));
        // Passing false returns slot 44 unchanged, which puts the item over the border pane that
        // fillBorder placed in column 8.
        if (!readOnly) {
            menu.setItem(getDisplaySlot(SLOT_GAME_START_POINT, false), createInfoItem(Material.ENDER_PORTAL_FRAME, "Game start point", getGameStartPointInfo(), true));
        }

        menu.setItem(getDisplaySlot(SLOT_PLACE_BLOCK_CAVE, readOnly), createValueItem("Cave place Y limit", String.valueOf(settingsManager.getCavePlaceYLimit()), !readOnly));
        // A null death limit is shown as the text "NULL" rather than a number, and
        // setDeathLimitAndRefresh uses the same wording.
        menu.setItem(getDisplaySlot(SLOT_DEATH_LIMIT, readOnly), createValueItem("Death limit", settingsManager.getDeathLimit() == null ? "NULL" : settingsManager.getDeathLimit().toString(), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_HUNGER_RATE, readOnly), createValueItem("Hunger rate", String.valueOf(settingsManager.getHungerConsumptionRate()), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_BASE_CAPTURE_TIME, readOnly), createValueItem("Base capture time (sec)", String.valueOf(settingsManager.getBaseCaptureTimeSeconds()), !readOnly));
        menu.setItem(getDisplaySlot(SLOT_BASE_CAPTURE_REQUIRED_PLAYERS, readOnly), createValueItem("Base capture players", String.valueOf(settingsManager.getBaseCaptureRequiredPlayers()), !readOnly));

        // Only counts are shown here. Clicking opens the full list in openAllowedBlocksMenu or
        // openBaseLoadoutMenu.
        menu.setItem(getDisplaySlot(SLOT_ALLOWED_BLOCKS, readOnly), createInfoItem(Material.CHEST, "Allowed blocks", settingsManager.getGloballyAllowedPlaceBlocks().size() + " blocks", !readOnly));
        menu.setItem(getDisplaySlot(SLOT_BASE_LOADOUT, readOnly), createInfoItem(Material.CHEST, "Base inventory", settingsManager.getBaseLoadoutItems().size() + " items", !readOnly));

        player.openInventory(menu);
    }

    /**
     * Places the same border pane item in slots 9 to 17, the second row, which separates the clock
     * and head row from the settings below.
     */
    private void fillReadOnlySecondRow(Inventory menu) {
        ItemStack pane = createBorderItem();
        for (int slot = 9; slot <= 17; slot++) {
            menu.setItem(slot, pane);
        }
    }

    /**
     * Returns the value read back from SettingsManager rather than the argument, so the caller
     * sees whatever the setter actually stored.
     */
    public int setChargedCreeperSpawnChance(int chance) {
        settingsManager.setChargedCreeperSpawnChance(chance);
        return settingsManager.getChargedCreeperSpawnChance();
    }

    /**
     * Does nothing when no plugin has been set, since the scheduler needs one. The task first runs
     * after 20 ticks and then every 20 ticks, which is once a second at the normal 20 ticks per
     * second.
     */
    private void startReadOnlyMenuLiveUpdates(final Player player) {
        if (plugin == null || player == null) {
            return;
        }
        // Cancels any task already running for this player so that reopening the read-only menu
        // never leaves two timers writing to it.
        stopReadOnlyMenuLiveUpdates(player.getUniqueId());
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // Looks the player up again by UUID on each run and stops the task once the player
                // is offline, rather than trusting the Player captured at start.
                Player online = Bukkit.getPlayer(player.getUniqueId());
                if (online == null || !online.isOnline()) {
                    stopReadOnlyMenuLiveUpdates(player.getUniqueId());
                    return;
                }
                org.bukkit.inventory.InventoryView view = online.getOpenInventory();
                Inventory top = view == null ? null : view.getTopInventory();
                // Stops when the player has closed the settings menu, switched to another menu, or
                // is no longer a read-only viewer, so the task never writes into an unrelated
                // inventory.
                if (top == null || !SETTINGS_TITLE.equals(top.getTitle()) || !isReadOnlyViewer(player.getUniqueId())) {
                    stopReadOnlyMenuLiveUpdates(player.getUniqueId());
                    return;
                }
                // Only the clock and head are rebuilt. The setting items keep the values they had
                // when the menu was opened until it is opened again.
                top.setItem(0, createReadOnlyClockItem());
                top.setItem(4, createReadOnlyPlayerHeadItem(online));
            }
        }, 20L, 20L);
        readOnlyMenuTasks.put(player.getUniqueId(), task);
    }

    /**
     * Removes the task before cancelling it, and does nothing when no task is registered for the
     * player.
     */
    public void stopReadOnlyMenuLiveUpdates(UUID playerId) {
        BukkitTask task = readOnlyMenuTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Ends the read-only settings state and its timer together. It does not touch the
     * allowed-blocks or base-inventory viewer sets, which clearReadOnlyInventoryViews handles.
     */
    public void clearReadOnlyViewer(UUID playerId) {
        readOnlyViewers.remove(playerId);
        stopReadOnlyMenuLiveUpdates(playerId);
    }

    /**
     * Shows the state twice, through the wool data value (5 when enabled, 14 when disabled) and
     * through a green or red name, plus a status lore line. The click hint appears only in the
     * editable menu.
     */
    private ItemStack createToggleItem(String name, boolean enabled, boolean showClickHint) {
        short data = (short) (enabled ? 5 : 14);
        ItemStack item = new ItemStack(Material.WOOL, 1, data);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName((enabled ? ChatColor.GREEN : ChatColor.RED) + name);
        List<String> lore = new ArrayList<String>();
        lore.add(ChatColor.GRAY + "Status: " + (enabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        if (showClickHint) {
            lore.add(ChatColor.YELLOW + "Click to toggle.");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The green or red name follows the cap's enabled flag, while the lore gives the activation
     * day. Editors change the day by typing it in chat rather than by clicking again.
     */
    private ItemStack createDayCapItem(Material material, String name, int activationDay, boolean enabled, boolean showClickHint) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName((enabled ? ChatColor.GREEN : ChatColor.RED) + name);
        List<String> lore = new ArrayList<String>();
        lore.add(ChatColor.GRAY + "Activates on day: " + ChatColor.YELLOW + activationDay);
        if (showClickHint) {
            lore.add(ChatColor.YELLOW + "Click then type activation day in chat.");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The value arrives as an already formatted string, so callers decide how to show special
     * cases such as a null death limit.
     */
    private ItemStack createValueItem(String name, String value, boolean showClickHint) {
        ItemStack item = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + name);
        List<String> lore = new ArrayList<String>();
        lore.add(ChatColor.GRAY + "Value: " + ChatColor.YELLOW + value);
        if (showClickHint) {
            lore.add(ChatColor.YELLOW + "Click then type a value in chat.");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createInfoItem(Material material, String name, String info, boolean showClickHint) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + name);
        List<String> lore = new ArrayList<String>();
        lore.add(ChatColor.GRAY + info);
        if (showClickHint) {
            lore.add(ChatColor.YELLOW + "Click to configure.");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Falls back to a newly built PlayerStats when no stats manager is set, so the lore lines
     * always have values. The head's owner is set from the player's name.
     */
    private ItemStack createReadOnlyPlayerHeadItem(Player player) {
        ItemStack item = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(player.getName());
        meta.setDisplayName(ChatColor.GOLD + "Stats: " + ChatColor.YELLOW + player.getName());
        List<String> lore = new ArrayList<String>();
        org.example.stats.PlayerStatsManager.PlayerStats stats = playerStatsManager == null
                ? new org.example.stats.PlayerStatsManager.PlayerStats()
                : playerStatsManager.getPlayerStats(player.getUniqueId());
        lore.add(ChatColor.GRAY + "Kills: " + ChatColor.YELLOW + stats.getKills());
        lore.add(ChatColor.GRAY + "Deaths: " + ChatColor.YELLOW + stats.getDeaths());
        lore.add(ChatColor.GRAY + "Ores mined: " + ChatColor.YELLOW + stats.getOresMined());
        lore.add(ChatColor.GRAY + "Animals killed: " + ChatColor.YELLOW + stats.getAnimalsKilled());
        lore.add(ChatColor.GRAY + "Bases captured: " + ChatColor.YELLOW + stats.getBasesCaptured());
        lore.add(ChatColor.GRAY + "Games won: " + ChatColor.YELLOW + stats.getGamesWon());
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Adds the viewer to readOnlyViewers, so isReadOnlyViewer also reports true while this stats
     * menu is open. The bottom row is border and the first 45 slots hold at most 45 heads.
     */
    public void openGlobalStatsMenu(Player viewer) {
        if (viewer == null) {
            return;
        }
        if (readOnlyViewers != null) {
            readOnlyViewers.add(viewer.getUniqueId());
        }
        Inventory menu = Bukkit.createInventory(null, 54, GLOBAL_STATS_TITLE);
        ItemStack border = createBorderItem();
        for (int slot = 45; slot < 54; slot++) {
            menu.setItem(slot, border);
        }
        // With no stats manager the viewer still gets the empty bordered menu, followed by an
        // error message in chat.
        if (playerStatsManager == null) {
            viewer.openInventory(menu);
            viewer.sendMessage(PREFIX + ChatColor.RED + "Stats manager is not available.");
            return;
        }
        // Collapses entries whose resolved names match without regard to case. For example,
        // entries named "Steve" and "steve" keep only the one the snapshot yields first, which
        // leaves one head per visible name.
        Map<String, java.util.Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats>> nameToEntry =
                new LinkedHashMap<String, java.util.Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats>>();
        for (Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats> entry : playerStatsManager.getGlobalSnapshot().entrySet()) {
            String name = resolvePlayerName(entry.getKey());
            if (name == null) {
                name = "Unknown";
            }
            String lower = name.toLowerCase();
            if (!nameToEntry.containsKey(lower)) {
                nameToEntry.put(lower, entry);
            }
        }
        List<Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats>> entries =
                new ArrayList<java.util.Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats>>(nameToEntry.values());
        // Sorts by name ignoring case, looking each name up again inside the comparator rather
        // than reusing the keys of the map above.
        Collections.sort(entries, new Comparator<java.util.Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats>>() {
            @Override
            public int compare(java.util.Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats> first,
                               java.util.Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats> second) {
                String firstName = resolvePlayerName(first.getKey());
                String secondName = resolvePlayerName(second.getKey());
                return firstName.compareToIgnoreCase(secondName);
            }
        });
        int slot = 0;
        for (Map.Entry<UUID, org.example.stats.PlayerStatsManager.PlayerStats> entry : entries) {
            if (slot >= 45) {
                break;
            }
            menu.setItem(slot, createGlobalStatsHeadItem(entry.getKey(), entry.getValue()));
            slot++;
        }
        viewer.openInventory(menu);
    }

    /**
     * Sets the skull owner only when a non-empty name was found. When the item has no meta, a
     * plain skull without name or lore is returned.
     */
    private ItemStack createGlobalStatsHeadItem(UUID playerId, org.example.stats.PlayerStatsManager.PlayerStats stats) {
        ItemStack item = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        String playerName = resolvePlayerName(playerId);
        if (meta != null) {
            if (playerName != null && !playerName.isEmpty()) {
                meta.setOwner(playerName);
            }
            meta.setDisplayName(ChatColor.GOLD + "Stats: " + ChatColor.YELLOW + playerName);
            List<String> lore = new ArrayList<String>();
            lore.add(ChatColor.GRAY + "Kills: " + ChatColor.YELLOW + stats.getKills());
            lore.add(ChatColor.GRAY + "Deaths: " + ChatColor.YELLOW + stats.getDeaths());
            lore.add(ChatColor.GRAY + "Ores mined: " + ChatColor.YELLOW + stats.getOresMined());
            lore.add(ChatColor.GRAY + "Animals killed: " + ChatColor.YELLOW + stats.getAnimalsKilled());
            lore.add(ChatColor.GRAY + "Bases captured: " + ChatColor.YELLOW + stats.getBasesCaptured());
            lore.add(ChatColor.GRAY + "Games won: " + ChatColor.YELLOW + stats.getGamesWon());
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Tries the online player first, then an offline record with a non-blank name, and finally the
     * first eight characters of the UUID string (its first hyphen-separated group). It returns
     * "Unknown" only for a null UUID.
     */
    private String resolvePlayerName(UUID playerId) {
        if (playerId == null) {
            return "Unknown";
        }
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerId);
        if (offline != null && offline.getName() != null && !offline.getName().trim().isEmpty()) {
            return offline.getName();
        }
        String raw = playerId.toString();
        return raw.length() >= 8 ? raw.substring(0, 8) : raw;
    }

    /**
     * Without a game state manager the lore shows fixed placeholder times instead of the match
     * timer.
     */
    private ItemStack createReadOnlyClockItem() {
        ItemStack item = new ItemStack(Material.WATCH, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Match timer");
        List<String> lore = new ArrayList<String>();
        String total = gameStateManager == null ? "00:00:00" : gameStateManager.getFormattedTotalMatchTime();
        String nextDay = gameStateManager == null ? "00:20:00" : gameStateManager.getFormattedTimeUntilNextDay();
        lore.add(ChatColor.GRAY + "Total time: " + ChatColor.YELLOW + total);
        lore.add(ChatColor.GRAY + "Before next day: " + ChatColor.YELLOW + nextDay);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * In read-only mode it finds the setting's index in READ_ONLY_SOURCE_ORDER and returns the
     * slot at that index. For example, SLOT_BASE_MESSAGES (19) is index 5 and maps to 28, while
     * slots not in the list such as 44 come back unchanged.
     */
    public int getDisplaySlot(int baseSlot, boolean readOnly) {
        if (!readOnly) {
            return baseSlot;
        }
        int index = READ_ONLY_SOURCE_ORDER.indexOf(baseSlot);
        if (index >= 0 && index < READ_ONLY_LAYOUT_SLOTS.size()) {
            return READ_ONLY_LAYOUT_SLOTS.get(index);
        }
        return baseSlot;
    }

    /**
     * Expects raw slots from the editable layout. Each branch toggles the setting, reads the new
     * state back for the broadcast, and reopens the editable menu, so a handled click always
     * leaves the clicker in editable mode. It returns false for slots it does not handle,
     * including the day-cap and value slots.
     */
    public boolean handleToggleClick(Player player, int slot) {
        if (slot == SLOT_BASE_MESSAGES) {
            settingsManager.toggleBaseMessages();
            broadcastSettingChange("Base message: " + (settingsManager.isBaseMessagesEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }
        if (slot == SLOT_FRIENDLY_FIRE) {
            settingsManager.toggleFriendlyFire();
            broadcastSettingChange("Friendly fire: " + (settingsManager.isFriendlyFireEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }
        if (slot == SLOT_CHEST_ROOM_MESSAGES) {
            settingsManager.toggleChestRoomMessages();
            broadcastSettingChange("Chest room message: " + (settingsManager.isChestRoomMessagesEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }
        // The cave Y limit is a value typed in chat, not a toggle, so this branch returns false.
        if (slot == SLOT_PLACE_BLOCK_CAVE) {
            return false;
        }
        if (slot == SLOT_HEALTH_BELOW_NAME) {
            settingsManager.toggleHealthBelowName();
            broadcastSettingChange("Health below name: " + (settingsManager.isHealthBelowNameEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_ENDER_PEARL) {
            settingsManager.toggleEnderPearl();
            broadcastSettingChange("Ender pearl: " + (settingsManager.isEnderPearlEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_CHARGED_CREEPER_TNT) {
            settingsManager.toggleChargedCreeperDropTnt();
            broadcastSettingChange("Charged creeper TNT drop: " + (settingsManager.isChargedCreeperDropTntEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_TNT_CLIMB) {
            settingsManager.toggleTntClimb();
            broadcastSettingChange("TNT climb: " + (settingsManager.isTntClimbEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_BUCKET_ASSAULT) {
            settingsManager.toggleBucketAssault();
            broadcastSettingChange("Bucket assault: " + (settingsManager.isBucketAssaultEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_NETHER_ASSAULT) {
            settingsManager.toggleNetherAssault();
            broadcastSettingChange("Nether assault: " + (settingsManager.isNetherAssaultEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_POTIONS) {
            settingsManager.togglePotions();
            broadcastSettingChange("Potions: " + (settingsManager.isPotionsEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_AUTO_PAUSE_ON_QUIT) {
            settingsManager.toggleAutoPauseOnQuit();
            broadcastSettingChange("Auto pause on quit: " + (settingsManager.isAutoPauseOnQuitEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_COMPASS) {
            settingsManager.toggleCompass();
            broadcastSettingChange("Compass HUD: " + (settingsManager.isCompassEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        if (slot == SLOT_DAY_HUD) {
            settingsManager.toggleDayHud();
            broadcastSettingChange("Day in hotbar: " + (settingsManager.isDayHudEnabled() ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        // Applies or removes the effect right away for every player online now. The effect lasts
        // 1000000 ticks at amplifier 0, is ambient, and shows no particles, and the true flag on
        // addPotionEffect replaces any night vision the player already has.
        if (slot == SLOT_NIGHT_VISION) {
            settingsManager.toggleNightVision();
            boolean enabled = settingsManager.isNightVisionEnabled();
            if (enabled) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    org.bukkit.potion.PotionEffect effect = new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION, 1000000, 0, true, false);
                    online.addPotionEffect(effect, true);
                }
            } else {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    online.removePotionEffect(org.bukkit.potion.PotionEffectType.NIGHT_VISION);
                }
            }
            broadcastSettingChange("Night vision: " + (enabled ? "enabled" : "disabled"));
            openSettingsMenu(player);
            return true;
        }

        // Player display names and the team sidebar are refreshed at once, so the new colour
        // setting appears without waiting for another update.
        if (slot == SLOT_COLORED_NAMES) {
            settingsManager.toggleColoredNames();
            broadcastSettingChange("Colored names: " + (settingsManager.isColoredNamesEnabled() ? "enabled" : "disabled"));
            teamManager.updatePlayerDisplayNames();
            if (teamSidebarManager != null) {
                teamSidebarManager.refreshTeams();
            }
            openSettingsMenu(player);
            return true;
        }

        return false;
    }


    /**
     * Returns true for the game start slot even when no data store is set, so the click counts as
     * handled although nothing is saved and the menu is not reopened. The point saved is the
     * clicking player's position, cloned.
     */
    public boolean handleGameStartPointClick(Player player, int slot) {
        if (slot != SLOT_GAME_START_POINT) {
            return false;
        }
        if (dataStore == null) {
            return true;
        }
        Location location = player.getLocation().clone();
        dataStore.setGameStartLocation(location);
        broadcastSettingChange("Game start point set to your current location.");
        openSettingsMenu(player);
        return true;
    }

    /**
     * Works like handleGameStartPointClick but saves the map switch location.
     */
    public boolean handleMapSwitchPointClick(Player player, int slot) {
        if (slot != SLOT_MAP_SWITCH_POINT) {
            return false;
        }
        if (dataStore == null) {
            return true;
        }
        Location location = player.getLocation().clone();
        dataStore.setMapSwitchLocation(location);
        broadcastSettingChange("Map switch point set to your current location.");
        openSettingsMenu(player);
        return true;
    }

    /**
     * Shows "world @ x, y, z" in block coordinates, or "Not set" when the store, the location, or
     * its world is missing.
     */
    private String getGameStartPointInfo() {
        if (dataStore == null) {
            return "Not set";
        }
        Location location = dataStore.getGameStartLocation();
        if (location == null || location.getWorld() == null) {
            return "Not set";
        }
        return location.getWorld().getName() + " @ " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    private String getMapSwitchPointInfo() {
        if (dataStore == null) {
            return "Not set";
        }
        Location location = dataStore.getMapSwitchLocation();
        if (location == null || location.getWorld() == null) {
            return "Not set";
        }
        return location.getWorld().getName() + " @ " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    /**
     * Sets every loaded world's full time to day × 24000 + 1000 ticks, so day 3 gives 73000. The
     * long literal keeps the multiplication from overflowing int for large days.
     */
    public void applyDayToWorlds() {
        long worldTime = settingsManager.getCurrentDay() * 24000L + 1000L;
        for (World world : Bukkit.getWorlds()) {
            world.setFullTime(worldTime);
        }
    }

    public void setDayAndRefresh(Player player, int day) {
        setDayInternal(player, day, true);
    }

    /**
     * Same as setDayAndRefresh but does not reopen the settings menu, for callers that are not
     * working through the GUI.
     */
    public void setDayFromCommand(Player player, int day) {
        setDayInternal(player, day, false);
    }

    /**
     * The previous day has to be read before the setter runs, so that announceActivatedCaps can
     * find which cap days were crossed. The new day is read back after the setter, so worlds and
     * broadcasts use the stored value.
     */
    private void setDayInternal(Player player, int day, boolean reopenSettingsMenu) {
        int previousDay = settingsManager.getCurrentDay();
        settingsManager.setCurrentDay(day);
        applyDayToWorlds();
        announceActivatedCaps(previousDay, settingsManager.getCurrentDay());
        broadcastSettingChange("Current day is now " + settingsManager.getCurrentDay());
        if (reopenSettingsMenu) {
            openSettingsMenu(player);
        }
    }

    /**
     * Click handlers use this to send the four cap slots to the chat prompt for an activation day,
     * since handleToggleClick does not handle them.
     */
    public boolean isDayCapSlot(int slot) {
        return slot == SLOT_NETHER_CAP || slot == SLOT_END_CAP || slot == SLOT_PVP_CAP || slot == SLOT_TNT_CAP;
    }

    public String getCapName(int slot) {
        if (slot == SLOT_NETHER_CAP) {
            return "Nether cap";
        }
        if (slot == SLOT_END_CAP) {
            return "End cap";
        }
        if (slot == SLOT_PVP_CAP) {
            return "PvP cap";
        }
        if (slot == SLOT_TNT_CAP) {
            return "Assault cap";
        }
        return "Unknown cap";
    }

    /**
     * Unknown slots return before anything is broadcast. The broadcast shows the argument clamped
     * at zero rather than the value read back, so -2 is announced as "activation day: 0".
     */
    public void setCapDayAndRefresh(Player player, int slot, int activationDay) {
        if (slot == SLOT_NETHER_CAP) {
            settingsManager.setNetherCapDay(activationDay);
        } else if (slot == SLOT_END_CAP) {
            settingsManager.setEndCapDay(activationDay);
        } else if (slot == SLOT_PVP_CAP) {
            settingsManager.setPvpCapDay(activationDay);
        } else if (slot == SLOT_TNT_CAP) {
            settingsManager.setTntCapDay(activationDay);
        } else {
            return;
        }
        broadcastSettingChange(getCapName(slot) + " activation day: " + Math.max(0, activationDay));
        openSettingsMenu(player);
    }

    /**
     * Each set...AndRefresh method reads the value back after setting it, so the broadcast shows
     * what SettingsManager stored after any adjustment of its own.
     */
    public void setCaveLimitAndRefresh(Player player, int yLimit) {
        settingsManager.setCavePlaceYLimit(yLimit);
        broadcastSettingChange("Cave place Y limit: " + settingsManager.getCavePlaceYLimit());
        openSettingsMenu(player);
    }

    public void setDeathLimitAndRefresh(Player player, Integer limit) {
        settingsManager.setDeathLimit(limit);
        broadcastSettingChange("Death limit: " + (settingsManager.getDeathLimit() == null ? "NULL" : settingsManager.getDeathLimit().toString()));
        openSettingsMenu(player);
    }

    public void setHungerRateAndRefresh(Player player, double rate) {
        settingsManager.setHungerConsumptionRate(rate);
        broadcastSettingChange("Hunger rate: " + settingsManager.getHungerConsumptionRate());
        openSettingsMenu(player);
    }

    public void setBaseCaptureTimeAndRefresh(Player player, int seconds) {
        settingsManager.setBaseCaptureTimeSeconds(seconds);
        broadcastSettingChange("Base capture time: " + settingsManager.getBaseCaptureTimeSeconds() + " seconds");
        openSettingsMenu(player);
    }

    public void setBaseCaptureRequiredPlayersAndRefresh(Player player, int requiredPlayers) {
        settingsManager.setBaseCaptureRequiredPlayers(requiredPlayers);
        broadcastSettingChange("Base capture required players: " + settingsManager.getBaseCaptureRequiredPlayers());
        openSettingsMenu(player);
    }

    public void openAllowedBlocksMenu(Player player) {
        openAllowedBlocksMenu(player, false);
    }

    /**
     * Shows at most 28 entries in the interior slots, in the order the settings set yields them.
     * Keys that fromBlockKey turns into null are skipped without using up a slot, and the back
     * arrow is placed at 49 after the border.
     */
    public void openAllowedBlocksMenu(Player player, boolean readOnly) {
        if (readOnly) {
            readOnlyAllowedBlocksViewers.add(player.getUniqueId());
        } else {
            readOnlyAllowedBlocksViewers.remove(player.getUniqueId());
        }
        Inventory menu = Bukkit.createInventory(null, 54, ALLOWED_BLOCKS_TITLE);
        fillBorder(menu);
        int slotIndex = 0;
        for (String blockKey : settingsManager.getGloballyAllowedPlaceBlocks()) {
            if (slotIndex >= ALLOWED_BLOCK_MENU_SLOTS.size()) {
                break;
            }
            ItemStack stack = settingsManager.fromBlockKey(blockKey);
            if (stack == null) {
                continue;
            }
            menu.setItem(ALLOWED_BLOCK_MENU_SLOTS.get(slotIndex), stack);
            slotIndex++;
        }
        menu.setItem(SLOT_ALLOWED_BLOCKS_BACK, createBackItem());
        player.openInventory(menu);
    }

    public void openBaseLoadoutMenu(Player player) {
        openBaseLoadoutMenu(player, false);
    }

    /**
     * Items are cloned into the menu so moving them around in the GUI does not change the stored
     * loadout objects. Null and air entries are skipped without using up a slot.
     */
    public void openBaseLoadoutMenu(Player player, boolean readOnly) {
        if (readOnly) {
            readOnlyBaseLoadoutViewers.add(player.getUniqueId());
        } else {
            readOnlyBaseLoadoutViewers.remove(player.getUniqueId());
        }
        Inventory menu = Bukkit.createInventory(null, 54, BASE_LOADOUT_TITLE);
        fillBorder(menu);
        int slotIndex = 0;
        for (ItemStack item : settingsManager.getBaseLoadoutItems()) {
            if (slotIndex >= ALLOWED_BLOCK_MENU_SLOTS.size()) {
                break;
            }
            if (item == null || item.getType() == null || item.getType() == Material.AIR) {
                continue;
            }
            menu.setItem(ALLOWED_BLOCK_MENU_SLOTS.get(slotIndex), item.clone());
            slotIndex++;
        }
        menu.setItem(SLOT_BASE_LOADOUT_BACK, createBackItem());
        player.openInventory(menu);
    }

    /**
     * Rebuilds the whole allowed set from the menu. Every stained glass pane is skipped, not only
     * the border ones, and so is any non-block item such as the back arrow. Keys combine type and
     * data value, and the HashSet drops duplicates, so two stacks of the same block count once.
     */
    public void saveAllowedBlocksFromMenu(Inventory inventory) {
        Set<String> blockKeys = new HashSet<String>();
        for (ItemStack item : inventory.getContents()) {
            if (item == null
                    || item.getType() == Material.STAINED_GLASS_PANE
                    || item.getType() == null
                    || !item.getType().isBlock()) {
                continue;
            }
            blockKeys.add(settingsManager.toBlockKey(item.getType(), item.getData().getData()));
        }
        settingsManager.setGloballyAllowedPlaceBlocks(blockKeys);
    }

    /**
     * Replaces the stored loadout with the menu's items in slot order, skipping the back slot,
     * glass panes, and air. Each item is cloned, so later edits to the inventory do not reach the
     * saved list.
     */
    public void saveBaseLoadoutFromMenu(Inventory inventory) {
        List<ItemStack> items = new ArrayList<ItemStack>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot == SLOT_BASE_LOADOUT_BACK) {
                continue;
            }
            ItemStack item = inventory.getItem(slot);
            if (item == null
                    || item.getType() == Material.STAINED_GLASS_PANE
                    || item.getType() == Material.AIR) {
                continue;
            }
            items.add(item.clone());
        }
        settingsManager.setBaseLoadoutItems(items);
    }

    public boolean isReadOnlyAllowedBlocksViewer(UUID playerId) {
        return readOnlyAllowedBlocksViewers.contains(playerId);
    }

    public boolean isReadOnlyBaseLoadoutViewer(UUID playerId) {
        return readOnlyBaseLoadoutViewers.contains(playerId);
    }

    /**
     * Clears both secondary read-only flags at once, for use when a player leaves either sub-menu.
     */
    public void clearReadOnlyInventoryViews(UUID playerId) {
        readOnlyAllowedBlocksViewers.remove(playerId);
        readOnlyBaseLoadoutViewers.remove(playerId);
    }

    public void announceAllowedBlocksUpdated(Player player) {
        broadcastSettingChange("Allowed blocks: " + settingsManager.getGloballyAllowedPlaceBlocks().size() + " blocks");
    }

    /**
     * Sends the message to every online player with the plugin prefix and a bold "Settings Update"
     * label.
     */
    public void broadcastSettingChange(String message) {
        String changed = ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Settings Update: ";
        Bukkit.broadcastMessage(PREFIX + changed + ChatColor.YELLOW + message);
    }

    /**
     * Runs only when the day moves forward, and uses only the cap days, not the enabled flags
     * shown in the menu. For example, going from day 2 to day 5 with the assault cap at 4
     * announces that cap, eliminates teams without chests, and then broadcasts the day-3 warning.
     */
    public void announceActivatedCaps(int previousDay, int currentDay) {
        if (currentDay <= previousDay) {
            return;
        }
        announceCapIfActivated(previousDay, currentDay, settingsManager.getNetherCapDay(), "Nether cap is now enabled.");
        announceCapIfActivated(previousDay, currentDay, settingsManager.getEndCapDay(), "End cap is now enabled.");
        announceCapIfActivated(previousDay, currentDay, settingsManager.getPvpCapDay(), "PvP is now enabled.");
        if (announceCapIfActivated(previousDay, currentDay, settingsManager.getTntCapDay(), "Assault cap is now enabled.")) {
            eliminateTeamsWithoutChests();
        }
        announceWarningIfNeeded(previousDay, currentDay, settingsManager.getTntCapDay());
    }

    /**
     * A cap counts as crossed when previousDay < activationDay ≤ currentDay. Going from 3 to 4
     * with activation day 4 announces it, while going from 4 to 5 does not, because the cap was
     * already active.
     */
    private boolean announceCapIfActivated(int previousDay, int currentDay, int activationDay, String message) {
        if (previousDay < activationDay && currentDay >= activationDay) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "" + ChatColor.BOLD + message);
            return true;
        }
        return false;
    }

    /**
     * The warning fires when the day crosses the day before the assault cap. A cap on day 6 warns
     * on reaching day 5, or on any jump that passes day 5.
     */
    private void announceWarningIfNeeded(int previousDay, int currentDay, int assaultCapDay) {
        int warningDay = assaultCapDay - 1;
        if (previousDay < warningDay && currentDay >= warningDay) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.YELLOW + "Warning: If your base does not have a chest before the assault cap, you will be eliminated!");
        }
    }

    /**
     * Teams with no base (radius ≤ 0) are skipped, and so are teams whose getCaptureBounds is
     * non-null. Every other team loses its base centre and radius, and its cached capture bounds
     * are invalidated so later lookups do not reuse them.
     */
    private void eliminateTeamsWithoutChests() {
        for (TeamData team : teamManager.getTeams().values()) {
            if (team.baseRadius <= 0) {
                continue;
            }
            if (teamManager.getCaptureBounds(team) != null) {
                continue;
            }
            team.baseCenter = null;
            team.baseRadius = 0;
            teamManager.invalidateCaptureBounds(team.id);
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Team " + teamManager.getTeamChatColor(team.color) + team.name + ChatColor.RED + " has been eliminated (no chest in base after assault cap).");
        }
    }

    /**
     * For a 54-slot menu rows is 6, so rows 0 and 5 and columns 0 and 8 get panes. That leaves
     * exactly the 28 slots listed in ALLOWED_BLOCK_MENU_SLOTS. Items set afterwards replace panes
     * in border slots.
     */
    private void fillBorder(Inventory menu) {
        ItemStack border = createBorderItem();
        int size = menu.getSize();
        int rows = size / 9;
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            int column = slot % 9;
            boolean isBorder = row == 0 || row == rows - 1 || column == 0 || column == 8;
            if (isBorder) {
                menu.setItem(slot, border);
            }
        }
    }

    /**
     * Glass pane with data value 15 and a name that is only a space. The save methods skip items
     * of this type when they read a menu back.
     */
    private ItemStack createBorderItem() {
        ItemStack item = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 15);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_GRAY + " ");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Plain arrow named "Back", placed at slot 49 in the allowed-blocks and base-inventory menus.
     */
    private ItemStack createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "Back");
        item.setItemMeta(meta);
        return item;
    }
}
