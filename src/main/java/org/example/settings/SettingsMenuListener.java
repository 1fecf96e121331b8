/*
 * Runs the in-game settings GUI by reacting to clicks, chat and inventory closes. Each inventory
 * is told apart only by its title. Clicks on the main settings menu either call FkSettingsCommand
 * actions directly or put the player into a chat-input mode, which is stored in valueInputPending.
 * The chat handler takes the player's next message from that map, parses it and applies it on the
 * main server thread. Closing the allowed-blocks or base-loadout menu saves its contents for
 * operators, and closing any of the three menus clears read-only viewer state.
 */
package org.example.settings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.example.command.FkSettingsCommand;

public class SettingsMenuListener implements Listener {
    private final SettingsManager settingsManager;
    private final FkSettingsCommand settingsCommand;
    private final JavaPlugin plugin;
    // Players waiting to type a value in chat, mapped to the settings slot they clicked
    private final Map<UUID, Integer> valueInputPending = new ConcurrentHashMap<>();

    /**
     * The plugin is kept only to schedule tasks back onto the main thread from the chat handler.
     */
    public SettingsMenuListener(JavaPlugin plugin, SettingsManager settingsManager, FkSettingsCommand settingsCommand) {
        this.plugin = plugin;
        this.settingsManager = settingsManager;
        this.settingsCommand = settingsCommand;
    }

    /**
     * Handles three titled inventories. The two sub-menus let editors move items freely, and the
     * main menu cancels every click so nothing can be taken out of it.
     */
    @EventHandler
    public void onSettingsClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getInventory() == null || event.getInventory().getTitle() == null) return;

        String inventoryTitle = event.getInventory().getTitle();
        if (FkSettingsCommand.ALLOWED_BLOCKS_TITLE.equals(inventoryTitle)
                || FkSettingsCommand.BASE_LOADOUT_TITLE.equals(inventoryTitle)) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            boolean readOnlyAllowed = FkSettingsCommand.ALLOWED_BLOCKS_TITLE.equals(inventoryTitle)
                    && settingsCommand.isReadOnlyAllowedBlocksViewer(player.getUniqueId());
            boolean readOnlyLoadout = FkSettingsCommand.BASE_LOADOUT_TITLE.equals(inventoryTitle)
                    && settingsCommand.isReadOnlyBaseLoadoutViewer(player.getUniqueId());
            // Raw slot 49 acts as a back button in both sub-menus. It reopens the read-only main
            // menu when the viewer was read-only there, and the full menu otherwise.
            if (event.getRawSlot() == 49) {
                event.setCancelled(true);
                // Closing first lets the close handler save, so the settings menu shows the result.
                player.closeInventory();
                if (readOnlyAllowed || readOnlyLoadout) {
                    settingsCommand.openReadOnlySettingsMenu(player);
                } else {
                    settingsCommand.openSettingsMenu(player);
                }
                return;
            }
            // Editors' clicks are left uncancelled on purpose: the item moves change the inventory
            // that the close handlers later save.
            if (readOnlyAllowed || readOnlyLoadout) {
                event.setCancelled(true);
            }
            return;
        }
        if (!FkSettingsCommand.SETTINGS_TITLE.equals(inventoryTitle)) return;

        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();
        // Read-only viewers see a different layout, so their two clickable slots come from
        // getDisplaySlot with true. Any other slot they click does nothing, and they never reach
        // the operator check below.
        if (settingsCommand.isReadOnlyViewer(player.getUniqueId())) {
            int readOnlyAllowedBlocksSlot = settingsCommand.getDisplaySlot(FkSettingsCommand.SLOT_ALLOWED_BLOCKS, true);
            int readOnlyBaseLoadoutSlot = settingsCommand.getDisplaySlot(FkSettingsCommand.SLOT_BASE_LOADOUT, true);
            if (event.getRawSlot() == readOnlyAllowedBlocksSlot) {
                settingsCommand.openAllowedBlocksMenu(player, true);
                return;
            }
            if (event.getRawSlot() == readOnlyBaseLoadoutSlot) {
                settingsCommand.openBaseLoadoutMenu(player, true);
                return;
            }
            return;
        }
        // Players who are neither read-only viewers nor operators are thrown out of the menu.
        if (!player.isOp()) {
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &cYou do not have the required permissions."));
            return;
        }

        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null) return;

        // Numeric settings are not edited in the GUI. The clicked slot is recorded as pending and
        // the menu is closed, so the player's next chat line is read by onSettingsChat as the
        // value.
        if (event.getRawSlot() == FkSettingsCommand.SLOT_PLACE_BLOCK_CAVE) {
            valueInputPending.put(player.getUniqueId(), FkSettingsCommand.SLOT_PLACE_BLOCK_CAVE);
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &eType cave Y limit in chat."));
            return;
        }

        if (event.getRawSlot() == FkSettingsCommand.SLOT_DEATH_LIMIT) {
            valueInputPending.put(player.getUniqueId(), FkSettingsCommand.SLOT_DEATH_LIMIT);
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &eType death limit or NULL in chat."));
            return;
        }

        if (event.getRawSlot() == FkSettingsCommand.SLOT_HUNGER_RATE) {
            valueInputPending.put(player.getUniqueId(), FkSettingsCommand.SLOT_HUNGER_RATE);
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &eType hunger rate in chat (example: 2 or 0.2)."));
            return;
        }

        if (event.getRawSlot() == FkSettingsCommand.SLOT_BASE_CAPTURE_TIME) {
            valueInputPending.put(player.getUniqueId(), FkSettingsCommand.SLOT_BASE_CAPTURE_TIME);
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &eType base capture time in seconds."));
            return;
        }

        if (event.getRawSlot() == FkSettingsCommand.SLOT_BASE_CAPTURE_REQUIRED_PLAYERS) {
            valueInputPending.put(player.getUniqueId(), FkSettingsCommand.SLOT_BASE_CAPTURE_REQUIRED_PLAYERS);
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &eType the required number of players for base capture."));
            return;
        }

        if (event.getRawSlot() == FkSettingsCommand.SLOT_ALLOWED_BLOCKS) {
            settingsCommand.openAllowedBlocksMenu(player);
            return;
        }

        if (event.getRawSlot() == FkSettingsCommand.SLOT_BASE_LOADOUT) {
            settingsCommand.openBaseLoadoutMenu(player);
            return;
        }

        // Each of these two handlers returns true when it took the click. Because of this, they
        // are checked before the day-cap and toggle cases, which then never see those slots.
        if (settingsCommand.handleGameStartPointClick(player, event.getRawSlot())) {
            return;
        }

        if (settingsCommand.handleMapSwitchPointClick(player, event.getRawSlot())) {
            return;
        }

        // Every day-cap slot shares one pending path. The raw slot itself is stored so that
        // setCapDayAndRefresh later knows which cap to change.
        if (settingsCommand.isDayCapSlot(event.getRawSlot())) {
            valueInputPending.put(player.getUniqueId(), event.getRawSlot());
            player.closeInventory();
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &eType activation day for " + settingsCommand.getCapName(event.getRawSlot()) + " in chat."));
            return;
        }

        // Only wool and watch items act as toggles; a click on any other item in an unhandled slot
        // is ignored.
        if (currentItem.getType() == Material.WOOL || currentItem.getType() == Material.WATCH) {
            settingsCommand.handleToggleClick(player, event.getRawSlot());
        }
    }

    /**
     * LOWEST priority makes this run before listeners at higher priorities, so they see the
     * message already cancelled. The event can fire off the main thread, which is why the shared
     * map is concurrent and the work is handed to the scheduler.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSettingsChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        final Integer pendingSlot = valueInputPending.get(player.getUniqueId());
        if (pendingSlot == null) return;

        // Cancelling and clearing the recipients keeps the typed value from reaching anyone's
        // chat.
        event.setCancelled(true);
        event.getRecipients().clear();

        // The entry is removed before parsing, so each click allows exactly one message, even if
        // it is invalid. Later chat from the player is handled as normal chat again.
        valueInputPending.remove(player.getUniqueId());
        final String text = event.getMessage().trim();

        // The parse depends on the pending slot. For example, "0.2" on hunger rate gives 0.2,
        // "null" on death limit gives a null limit, and "2.5" on cave limit or "abc" anywhere else
        // throws NumberFormatException. Every branch assigns all three finals so the anonymous
        // task can capture them.
        try {
            final int parsedNumber;
            final Integer parsedNullable;
            final double parsedDecimal;
            if (pendingSlot == FkSettingsCommand.SLOT_HUNGER_RATE) {
                parsedDecimal = Double.parseDouble(text);
                parsedNumber = 0;
                parsedNullable = null;
            } else if (pendingSlot == FkSettingsCommand.SLOT_DEATH_LIMIT) {
                if ("NULL".equalsIgnoreCase(text)) {
                    parsedNullable = null;
                    parsedNumber = 0;
                } else {
                    parsedNumber = Integer.parseInt(text);
                    parsedNullable = parsedNumber;
                }
                parsedDecimal = 0.0D;
            } else {
                parsedNumber = Integer.parseInt(text);
                parsedNullable = null;
                parsedDecimal = 0.0D;
            }

            // Applying the value and refreshing the menu goes through runTask so the Bukkit calls
            // run on the main server thread.
            player.getServer().getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    if (pendingSlot == FkSettingsCommand.SLOT_PLACE_BLOCK_CAVE) {
                        settingsCommand.setCaveLimitAndRefresh(player, parsedNumber);
                    } else if (pendingSlot == FkSettingsCommand.SLOT_DEATH_LIMIT) {
                        settingsCommand.setDeathLimitAndRefresh(player, parsedNullable);
                    } else if (pendingSlot == FkSettingsCommand.SLOT_HUNGER_RATE) {
                        settingsCommand.setHungerRateAndRefresh(player, parsedDecimal);
                    } else if (pendingSlot == FkSettingsCommand.SLOT_BASE_CAPTURE_TIME) {
                        settingsCommand.setBaseCaptureTimeAndRefresh(player, parsedNumber);
                    } else if (pendingSlot == FkSettingsCommand.SLOT_BASE_CAPTURE_REQUIRED_PLAYERS) {
                        settingsCommand.setBaseCaptureRequiredPlayersAndRefresh(player, parsedNumber);
                    } else {
                        settingsCommand.setCapDayAndRefresh(player, pendingSlot, parsedNumber);
                    }
                }
            });
        } catch (NumberFormatException exception) {
            player.getServer().getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &cPlease type a valid value."));
                    settingsCommand.openSettingsMenu(player);
                }
            });
        }
    }

    /**
     * Closing the main menu ends read-only mode for that player.
     */
    @EventHandler
    public void onSettingsClose(InventoryCloseEvent event) {
        if (event.getInventory() == null || event.getInventory().getTitle() == null) return;
        if (!FkSettingsCommand.SETTINGS_TITLE.equals(event.getInventory().getTitle())) return;
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        settingsCommand.clearReadOnlyViewer(player.getUniqueId());
    }

    @EventHandler
    public void onAllowedBlocksClose(InventoryCloseEvent event) {
        if (event.getInventory() == null || event.getInventory().getTitle() == null) return;
        if (!FkSettingsCommand.ALLOWED_BLOCKS_TITLE.equals(event.getInventory().getTitle())) return;
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        // Read-only viewers only have their view state cleared; their closed inventory is never
        // saved.
        if (settingsCommand.isReadOnlyAllowedBlocksViewer(player.getUniqueId())) {
            settingsCommand.clearReadOnlyInventoryViews(player.getUniqueId());
            return;
        }
        // Only operators can save. The closed inventory's contents become the new allowed-block
        // set, and then the change is announced.
        if (!player.isOp()) return;
        settingsCommand.saveAllowedBlocksFromMenu(event.getInventory());
        settingsCommand.announceAllowedBlocksUpdated(player);
    }

    @EventHandler
    public void onBaseLoadoutClose(InventoryCloseEvent event) {
        if (event.getInventory() == null || event.getInventory().getTitle() == null) return;
        if (!FkSettingsCommand.BASE_LOADOUT_TITLE.equals(event.getInventory().getTitle())) return;
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        // Same flow as the allowed-blocks close handler, except that no announcement follows the
        // save.
        if (settingsCommand.isReadOnlyBaseLoadoutViewer(player.getUniqueId())) {
            settingsCommand.clearReadOnlyInventoryViews(player.getUniqueId());
            return;
        }
        if (!player.isOp()) return;
        settingsCommand.saveBaseLoadoutFromMenu(event.getInventory());
    }
}
