/*
 * Bootstraps the plugin: onEnable builds each manager, wires them together, restores saved state,
 * registers listeners and binds commands, and onDisable stops and saves them. Several objects need
 * each other, so some are passed through constructors and the rest through setters once both sides
 * exist. The order of construction is therefore fixed by who needs whom. One PluginDataStore is
 * shared by every component that persists, and each manager is given a save hook that calls it.
 */
package org.example;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.example.command.FeedCommand;
import org.example.command.FkCommand;
import org.example.command.FkSettingsCommand;
import org.example.command.FlyCommand;
import org.example.command.GameModeShortcutCommand;
import org.example.command.HealCommand;
import org.example.command.InvViewCommand;
import org.example.command.NickCommand;
import org.example.command.SkinCommand;
import org.example.command.TpallCommand;
import org.example.game.GameStateManager;
import org.example.koth.KothCommand;
import org.example.koth.KothManager;
import org.example.listener.BedSpawnListener;
import org.example.listener.FlyGuiListener;
import org.example.listener.GameStateListener;
import org.example.listener.GameplayCapListener;
import org.example.listener.PauseProtectionListener;
import org.example.listener.PlayerStateListener;
import org.example.listener.PlayerStatsListener;
import org.example.listener.StatsMenuListener;
import org.example.listener.WorldDifficultyListener;
import org.example.map.MapVoteManager;
import org.example.scoreboard.CapSidebarManager;
import org.example.scoreboard.TeamSidebarManager;
import org.example.settings.SettingsManager;
import org.example.settings.SettingsMenuListener;
import org.example.stats.PlayerStatsManager;
import org.example.storage.PluginDataStore;
import org.example.team.TeamListener;
import org.example.team.TeamManager;

/**
 * Holds every long-lived manager in fields so that onDisable can stop and save the same instances
 * that onEnable created.
 */
public class Tr0NFKPlugin extends JavaPlugin {

    private SettingsManager settingsManager;

    /**
     * translateAlternateColorCodes turns each '&' code into a Minecraft colour code, giving a
     * green "[FK]" tag put in front of console messages.
     */
    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    private TeamManager teamManager;
    private TeamSidebarManager teamSidebarManager;
    private CapSidebarManager capSidebarManager;

    private FkSettingsCommand settingsCommand;
    private KothManager kothManager;
    private KothCommand kothCommand;
    private PluginDataStore dataStore;
    private GameStateManager gameStateManager;
    private GameplayCapListener gameplayCapListener;
    private PlayerStatsManager playerStatsManager;
    private MapVoteManager mapVoteManager;
    private InvViewCommand invViewCommand;

    @Override
    public void onEnable() {

        // Settings
        settingsManager = new SettingsManager();

        // Player stats
        playerStatsManager = new PlayerStatsManager();

        // Teams
        teamManager = new TeamManager(this, settingsManager);
        // Built right after TeamManager because the settings command, game state manager, cap
        // sidebar and map vote all take this sidebar later on.
        teamSidebarManager = new TeamSidebarManager(this, teamManager, settingsManager);

        // Settings command
        settingsCommand = new FkSettingsCommand(settingsManager, teamManager);

        // KOTH manager/command
        kothManager = new KothManager(this);
        kothCommand = new KothCommand(this, kothManager);
        // The plugin reference is set by a setter because FkSettingsCommand's constructor only
        // takes settings and teams.
        settingsCommand.setPlugin(this);

        // Game state manager (needs settingsCommand, so create after settingsCommand)
        gameStateManager = new GameStateManager(this, settingsManager, settingsCommand, teamManager, kothManager);
        // GameStateManager received settingsCommand in its constructor, and settingsCommand gets
        // it back here, so the two refer to each other; this setter must follow the constructor
        // above.
        settingsCommand.setGameStateManager(gameStateManager);
        settingsCommand.setPlayerStatsManager(playerStatsManager);
        settingsCommand.setTeamSidebarManager(teamSidebarManager);

        // The sidebar and stats managers are set on both the settings command and the game state
        // manager, so both work on the same instances.
        gameStateManager.setTeamSidebarManager(teamSidebarManager);
        gameStateManager.setPlayerStatsManager(playerStatsManager);
        // Cap sidebar manager
        capSidebarManager = new CapSidebarManager(this, settingsManager, teamManager, teamSidebarManager, gameStateManager);
        // CapSidebarManager takes gameStateManager in its constructor, and gameStateManager
        // receives the sidebar back through this setter.
        gameStateManager.setCapSidebarManager(capSidebarManager);

        // Gameplay cap listener
        gameplayCapListener = new GameplayCapListener(this, teamManager, settingsManager, gameStateManager);
        // Set the same way: GameplayCapListener needs gameStateManager to be built, and
        // gameStateManager gets the listener back here.
        gameStateManager.setGameplayCapListener(gameplayCapListener);


        // TeamManager was built before GameStateManager existed, so it can only get that reference
        // now.
        teamManager.setGameStateManager(gameStateManager);

        // DataStore - created AFTER managers exist
        dataStore = new PluginDataStore(
                this,
                teamManager,
                settingsManager,
                gameStateManager,
                gameplayCapListener,
                playerStatsManager,
                kothManager
        );
        // Load runs before MapVoteManager is built, so the map vote sees a store that already
        // holds the restored data.
        dataStore.load(); // load immediately so saved state is restored on boot
        // Map vote
        mapVoteManager = new MapVoteManager(this, dataStore, teamManager, teamSidebarManager, gameStateManager);
        // The map vote manager is built with dataStore, so it can only be created after the store
        // is made and loaded.
        mapVoteManager.loadAllDimensions();

        // give the settings command and game state manager the dataStore
        settingsCommand.setPluginDataStore(dataStore);
        // Only after this setter does gameStateManager hold a store, so the adventure-mode call
        // that follows comes after it.
        gameStateManager.setDataStore(dataStore);
        gameStateManager.enforceAdventureModeWhenStopped();
        invViewCommand = new InvViewCommand(this);
        // InvViewCommand is both a listener, registered here, and a /fk helper, and the same
        // instance is kept for cleanup in onDisable.
        getServer().getPluginManager().registerEvents(invViewCommand, this);
        // Autosave hooks (after dataStore exists)
        teamManager.setSaveAction(new Runnable() {
            @Override
            public void run() {
                dataStore.save();
            }
        });
        settingsManager.setSaveAction(new Runnable() {
            @Override
            public void run() {
                dataStore.save();
            }
        });
        gameStateManager.setSaveAction(new Runnable() {
            @Override
            public void run() {
                dataStore.save();
            }
        });
        gameplayCapListener.setSaveAction(new Runnable() {
            @Override
            public void run() {
                dataStore.save();
            }
        });

        playerStatsManager.setSaveAction(new Runnable() {
            @Override
            public void run() {
                dataStore.save();
            }
        });
        // Register listeners
        getServer().getPluginManager().registerEvents(new TeamListener(teamManager), this);
        // The same gameplayCapListener instance given to gameStateManager and dataStore is
        // registered, so events reach the object that the rest of the plugin holds.
        getServer().getPluginManager().registerEvents(gameplayCapListener, this);
        getServer().getPluginManager().registerEvents(new GameStateListener(gameStateManager), this);
        getServer().getPluginManager().registerEvents(
                new PlayerStateListener(this, teamManager, settingsManager, gameStateManager, dataStore),
                this
        );
        getServer().getPluginManager().registerEvents(new PlayerStatsListener(playerStatsManager), this);
        getServer().getPluginManager().registerEvents(new SettingsMenuListener(this, settingsManager, settingsCommand), this);
        getServer().getPluginManager().registerEvents(new PauseProtectionListener(gameStateManager), this);
        getServer().getPluginManager().registerEvents(new WorldDifficultyListener(dataStore), this);
        getServer().getPluginManager().registerEvents(new FlyGuiListener(), this);
        getServer().getPluginManager().registerEvents(new BedSpawnListener(dataStore), this);
        // kothCommand and mapVoteManager handle their own events as well as their other roles, so
        // they are registered directly.
        getServer().getPluginManager().registerEvents(kothCommand, this);
        getServer().getPluginManager().registerEvents(mapVoteManager, this);
        // Stats menu listener
        new StatsMenuListener(settingsCommand, this);

        // Apply day to worlds + start hud
        settingsCommand.applyDayToWorlds();
        // The HUD and the sidebars start only after every listener and dependency is wired.
        gameStateManager.startHud();
        teamSidebarManager.start();
        capSidebarManager.start();
        // -------- Commands --------

        // /fk <subcommand>
        PluginCommand fk = getCommand("fk");
        // Bukkit's getCommand returns null when the name isn't declared in plugin.yml; each
        // command is checked so that one missing entry doesn't abort the rest of enabling.
        if (fk != null) {
            FkCommand fkExecutor = new FkCommand(teamManager, settingsCommand, gameStateManager, kothCommand, kothManager, mapVoteManager, capSidebarManager, invViewCommand);
            fk.setExecutor(fkExecutor);
            // One FkCommand object is both executor and tab completer, so completion and execution
            // share the same managers.
            fk.setTabCompleter(fkExecutor);
        }

        // /heal
        PluginCommand heal = getCommand("heal");
        if (heal != null) heal.setExecutor(new HealCommand());

        PluginCommand feed = getCommand("feed");
        if (feed != null) feed.setExecutor(new FeedCommand());

        PluginCommand tpall = getCommand("tpall");
        if (tpall != null) tpall.setExecutor(new TpallCommand());

        // /gmc (creative)
        PluginCommand gmc = getCommand("gmc");
        if (gmc != null) {
            gmc.setExecutor(new GameModeShortcutCommand(GameMode.CREATIVE, "Creative"));
        }
        // /gms (survival)
        PluginCommand gms = getCommand("gms");
        if (gms != null) gms.setExecutor(new GameModeShortcutCommand(GameMode.SURVIVAL, "Survival"));
        // /gmsp (spectator)
        PluginCommand gmsp = getCommand("gmsp");
        if (gmsp != null) gmsp.setExecutor(new GameModeShortcutCommand(GameMode.SPECTATOR, "Spectator"));
        // /gma (adventure)
        PluginCommand gma = getCommand("gma");
        if (gma != null) gma.setExecutor(new GameModeShortcutCommand(GameMode.ADVENTURE, "Adventure"));
        // /nick
        PluginCommand nick = getCommand("nick");
        if (nick != null) nick.setExecutor(new NickCommand(teamManager));
        // /skin
        PluginCommand skin = getCommand("skin");
        if (skin != null) skin.setExecutor(new SkinCommand());
        PluginCommand fly = getCommand("fly");
        if (fly != null) fly.setExecutor(new FlyCommand());

        Bukkit.getConsoleSender().sendMessage(PREFIX + ChatColor.GREEN + "Plugin enabled!");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have failed partway, leaving later
        // fields unset.
        if (teamSidebarManager != null) teamSidebarManager.stop();
        if (capSidebarManager != null) capSidebarManager.stop();
            if (gameStateManager != null) gameStateManager.shutdown();
        // The store is saved after the sidebars are stopped and the game state is shut down.
        if (dataStore != null) dataStore.save();
        if (invViewCommand != null) {
            invViewCommand.cleanup();
        }
    }
}
