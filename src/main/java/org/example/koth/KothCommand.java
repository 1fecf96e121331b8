/*
 * Builds a chest-style settings menu for a king-of-the-hill feature and turns menu clicks and
 * follow-up chat messages into changes on a KothManager. openKothMenu draws each button from the
 * manager's current state, then pads the outer ring with glass panes. onInventoryClick matches the
 * clicked raw slot against the slot constants and either acts at once or arms a one-shot chat
 * prompt. The manager holds the prompts for reward count, capture time and days, while the zone
 * prompt lives here in two maps along with the player's location at click time. onPlayerChat
 * handles at most one pending prompt per message, checked in a fixed order, and the reward
 * inventory is handed to the manager when it closes.
 */
package org.example.koth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts both as the menu builder and as the listener for the menus and prompts it opens. The
 * handlers recognise a menu only by its view title, so the two title strings must stay distinct
 * from every other inventory title.
 */
public class KothCommand implements Listener {
    /**
     * The '&' codes are turned into colour codes once, at class load. Menus are created and
     * matched with these same constants, so the equality checks in the handlers stay consistent
     * whatever codes are used here.
     */
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    private static final String KOTH_MENU_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bKOTH Settings");
    private static final String REWARD_MENU_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bKOTH Rewards");
    /**
     * Raw indexes into the 54-slot (6×9) menu, where slot = row * 9 + column. For example, 10 is
     * row 1, column 1 and 40 is row 4, column 4. Every button sits in rows 1–4 and columns 1–7,
     * inside the border ring.
     */
    private static final int SLOT_ENABLE_DISABLE = 10;
    private static final int SLOT_SET_ZONE = 12;
    private static final int SLOT_REWARDS = 14;
    private static final int SLOT_REWARD_COUNT = 16;
    private static final int SLOT_CAPTURE_TIME = 32;
    private static final int SLOT_START_KOTH = 34;
    private static final int SLOT_START_DAY = 28;
    private static final int SLOT_END_DAY = 30;
    private static final int SLOT_BACK = 40;

    /**
     * Used only as the owner of the scheduled task that applies a typed zone radius.
     */
    private final JavaPlugin plugin;
    private final KothManager kothManager;
    /**
     * Both maps are keyed by Player objects and are cleared when a radius message arrives or the
     * player quits. The chat thread reads them, so they are concurrent maps.
     */
    private final Map<Player, Boolean> settingZone = new ConcurrentHashMap<>();
    /**
     * The location a player stood at when clicking the zone button, kept until their radius
     * message arrives. Entries are added and removed together with settingZone, whose Boolean
     * value is always true; only the key's presence matters there.
     */
    private final Map<Player, Location> zoneCenters = new ConcurrentHashMap<>();

    public KothCommand(JavaPlugin plugin, KothManager kothManager) {
        this.plugin = plugin;
        this.kothManager = kothManager;
    }

    /**
     * Opens the KOTH menu for the given player.
     * @param player The player to open the menu for.
     */
    public void openKothMenu(Player player) {
        // The inventory has no holder, so the handlers can identify it only by its title. 54 slots
        // make six rows.
        Inventory menu = Bukkit.createInventory(null, 54, KOTH_MENU_TITLE);
        menu.setItem(SLOT_ENABLE_DISABLE, createEnableDisableItem());
        menu.setItem(SLOT_SET_ZONE, createSetZoneItem());
        menu.setItem(SLOT_REWARDS, createRewardsItem());
        menu.setItem(SLOT_REWARD_COUNT, createRewardCountItem());
        menu.setItem(SLOT_CAPTURE_TIME, createCaptureTimeItem());
        menu.setItem(SLOT_START_KOTH, createStartKothItem());
        menu.setItem(SLOT_START_DAY, createStartDayItem());
        menu.setItem(SLOT_END_DAY, createEndDayItem());
        menu.setItem(SLOT_BACK, createBackItem());
        // Runs after the buttons are placed, because fillBorder only fills slots that are still
        // empty.
        fillBorder(menu);
        // Each call builds a fresh inventory, so reopening is also how the menu refreshes after a
        // state change.
        player.openInventory(menu);
    }

    private ItemStack createEnableDisableItem() {
        // Both states use wool; only the data value, taken from the dye colour, distinguishes
        // lime for enabled from red for disabled.
        short data = kothManager.isEnabled() ? DyeColor.LIME.getWoolData() : DyeColor.RED.getWoolData();
        ItemStack item = new ItemStack(Material.WOOL, 1, data);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "Enable/Disable KOTH");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Currently: " + (kothManager.isEnabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.YELLOW + "Click to toggle");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createSetZoneItem() {
        ItemStack item = new ItemStack(Material.GOLDEN_APPLE, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Set KOTH Zone");
        List<String> lore = new ArrayList<>();
        // A zone counts as set only when it has a center and a positive radius. The Start KOTH Now
        // check uses the same test.
        if (kothManager.getZoneCenter() != null && kothManager.getZoneRadius() > 0) {
            lore.add(ChatColor.GRAY + "Center: " + kothManager.getZoneCenter().getBlockX() + ", " + kothManager.getZoneCenter().getBlockY() + ", " + kothManager.getZoneCenter().getBlockZ());
            lore.add(ChatColor.GRAY + "Radius: " + kothManager.getZoneRadius() + " blocks");
        } else {
            lore.add(ChatColor.GRAY + "No zone set");
        }
        lore.add(ChatColor.YELLOW + "Click, then type the radius in chat.");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createRewardsItem() {
        ItemStack item = new ItemStack(Material.CHEST, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "KOTH Rewards");
        List<String> lore = new ArrayList<>();
        // Shows the size of the collection the manager returns, not the total stack amount.
        lore.add(ChatColor.GRAY + "Items: " + kothManager.getRewardItems().size());
        lore.add(ChatColor.YELLOW + "Click to manage rewards");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createRewardCountItem() {
        ItemStack item = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Reward Count");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Count: " + kothManager.getRewardCount());
        lore.add(ChatColor.YELLOW + "Click to set reward count");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createCaptureTimeItem() {
        ItemStack item = new ItemStack(Material.WATCH, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Capture Time");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Seconds to capture: " + kothManager.getCaptureTimeSeconds());
        lore.add(ChatColor.YELLOW + "Click to set capture duration in chat");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createStartDayItem() {
        ItemStack item = new ItemStack(Material.WATCH, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Start Day");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Day: " + kothManager.getStartDay());
        // A value above zero is shown in yellow. Zero or a negative value is shown as "none".
        int scheduledDay = kothManager.getScheduledKothDay();
        lore.add(ChatColor.GRAY + "Next KOTH day: " + (scheduledDay > 0 ? ChatColor.YELLOW + String.valueOf(scheduledDay) : ChatColor.RED + "none"));
        lore.add(ChatColor.YELLOW + "Click to set start day");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createEndDayItem() {
        ItemStack item = new ItemStack(Material.WATCH, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "End Day");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Day: " + kothManager.getEndDay());
        lore.add(ChatColor.YELLOW + "Click to set end day");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createStartKothItem() {
        ItemStack item = new ItemStack(Material.EMERALD, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Start KOTH Now");
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Click to start the active KOTH immediately");
        // Read again here, not shared with the Start Day item, because each item builder works on
        // its own.
        int scheduledDay = kothManager.getScheduledKothDay();
        lore.add(ChatColor.GRAY + "Auto-start day: " + (scheduledDay > 0 ? ChatColor.YELLOW + String.valueOf(scheduledDay) : ChatColor.RED + "none"));
        lore.add(ChatColor.YELLOW + "Requires KOTH configured and enabled");
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "Back");
        item.setItemMeta(meta);
        return item;
    }

    private void fillBorder(Inventory menu) {
        // One pane item is shared by every border slot. Its blank display name keeps the hover
        // tooltip empty.
        ItemStack borderItem = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 15);
        ItemMeta borderMeta = borderItem.getItemMeta();
        borderMeta.setDisplayName(ChatColor.DARK_GRAY + " ");
        borderItem.setItemMeta(borderMeta);
        // For the 54-slot menu, rows = 6, so the ring is rows 0 and 5 plus columns 0 and 8: 9 + 9
        // + 4 × 2 = 26 slots.
        int rows = menu.getSize() / 9;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                if (row == 0 || row == rows - 1 || col == 0 || col == 8) {
                    // The last corner works out as row 5, column 8 → 5 * 9 + 8 = 53.
                    int slot = row * 9 + col;
                    // Occupied slots are skipped, so an item already placed in a border slot keeps
                    // its place.
                    if (menu.getItem(slot) == null) {
                        menu.setItem(slot, borderItem);
                    }
                }
            }
        }
    }

    /**
     * Handles clicks in the KOTH and Reward menus.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        if (title.equals(KOTH_MENU_TITLE)) {
            // Cancelling comes before any other check, so no item can be taken or placed in the
            // settings menu, including border panes and empty slots.
            event.setCancelled(true);
            // Empty slots carry no button, so a click on one does nothing beyond the cancel.
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
            // The raw slot is below 54 only in the menu itself, so a click in the player's own
            // inventory triggers no button.
            int slot = event.getRawSlot();
            if (slot == SLOT_ENABLE_DISABLE) {
                kothManager.setEnabled(!kothManager.isEnabled());
                // Reopening rebuilds the whole menu, so the wool colour and lore show the new
                // state.
                openKothMenu(player);
            } else if (slot == SLOT_SET_ZONE) {
                player.closeInventory();
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Type the radius for the KOTH zone in chat:");
                // The prompt is armed after the inventory is closed. The center is taken from the
                // player's position right now, not when they answer.
                settingZone.put(player, true);
                zoneCenters.put(player, player.getLocation());
            } else if (slot == SLOT_REWARDS) {
                kothManager.openRewardInventory(player);
            } else if (slot == SLOT_REWARD_COUNT) {
                player.closeInventory();
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Type the number of rewards to give to the winner in chat:");
                // The 0 passed here only marks the prompt as pending; onPlayerChat checks only
                // whether the take call returns non-null.
                kothManager.setPendingRewardCount(player, 0);
            } else if (slot == SLOT_CAPTURE_TIME) {
                player.closeInventory();
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Type how many seconds a player must stay in the KOTH zone to win:");
                kothManager.setPendingCaptureTime(player, 0);
            } else if (slot == SLOT_START_KOTH) {
                player.closeInventory();
                // The checks run in order and only the first failure is reported. For example, an
                // enabled, inactive KOTH with radius 0 gets "KOTH zone is not set!" even if it
                // also has no rewards.
                if (!kothManager.isEnabled()) {
                    player.sendMessage(PREFIX + ChatColor.RED + "KOTH is not enabled!");
                } else if (kothManager.isActive()) {
                    player.sendMessage(PREFIX + ChatColor.RED + "KOTH is already active!");
                } else if (kothManager.getZoneCenter() == null || kothManager.getZoneRadius() <= 0) {
                    player.sendMessage(PREFIX + ChatColor.RED + "KOTH zone is not set!");
                } else if (kothManager.getRewardItems().isEmpty()) {
                    player.sendMessage(PREFIX + ChatColor.RED + "No KOTH rewards configured!");
                } else {
                    kothManager.forceStartKoth();
                    player.sendMessage(PREFIX + ChatColor.GREEN + "KOTH started manually!");
                }
            } else if (slot == SLOT_START_DAY) {
                player.closeInventory();
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Type the start day for KOTH in chat:");
                kothManager.setPendingStartDay(player, 0);
            } else if (slot == SLOT_END_DAY) {
                player.closeInventory();
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Type the end day for KOTH in chat:");
                kothManager.setPendingEndDay(player, 0);
            } else if (slot == SLOT_BACK) {
                // Back only closes the inventory; this class opens no other menu.
                player.closeInventory();
            }
        } else if (title.equals(REWARD_MENU_TITLE)) {
            // Allow item movement, do not cancel
        }
    }

    /**
     * Ensures rewards are saved when the reward inventory is closed.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The close handler uses the same title match as onInventoryClick, so it ignores every
        // other inventory.
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        String title = event.getView().getTitle();
        if (title.equals(REWARD_MENU_TITLE)) {
            // Runs on every close of a view with this title, even when nothing was moved, and
            // passes the inventory as it stands at close time.
            kothManager.saveRewardsFromInventory(event.getInventory());
            player.sendMessage(PREFIX + ChatColor.GREEN + "KOTH rewards saved!");
        }
    }

    /**
     * Handles all chat input for reward count, zone radius, capture time, and day settings.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        // The prompts are checked in this order: reward count, start day, end day, capture time,
        // then zone radius. A message answers only the first prompt found, because each matched
        // branch returns.
        if (kothManager.takePendingRewardCount(player) != null) {
            event.setCancelled(true);
            // The recipient set is emptied as well as cancelled, so the typed answer reaches no
            // other player even if a later listener uncancels the event.
            event.getRecipients().clear();
            try {
                // The whole raw message must be a plain integer. "5 " or "five" ends up in the
                // "Invalid number!" branch, and so does a value beyond the int range.
                int count = Integer.parseInt(event.getMessage());
                if (count > 0) {
                    kothManager.setRewardCount(count);
                    player.sendMessage(PREFIX + ChatColor.GREEN + "Reward count set to " + count);
                } else {
                    player.sendMessage(PREFIX + ChatColor.RED + "Reward count must be positive!");
                }
            } catch (NumberFormatException e) {
                player.sendMessage(PREFIX + ChatColor.RED + "Invalid number!");
            }
            return;
        }
        if (kothManager.takePendingStartDay(player) != null) {
            event.setCancelled(true);
            event.getRecipients().clear();
            try {
                // Zero and negative days are rejected with a message; the stored start day stays
                // as it was.
                int day = Integer.parseInt(event.getMessage());
                if (day > 0) {
                    kothManager.setStartDay(day);
                    player.sendMessage(PREFIX + ChatColor.GREEN + "Start day set to " + day);
                } else {
                    player.sendMessage(PREFIX + ChatColor.RED + "Start day must be positive!");
                }
            } catch (NumberFormatException e) {
                player.sendMessage(PREFIX + ChatColor.RED + "Invalid number!");
            }
            return;
        }
        if (kothManager.takePendingEndDay(player) != null) {
            event.setCancelled(true);
            event.getRecipients().clear();
            try {
                int day = Integer.parseInt(event.getMessage());
                // The end day is compared with the start day as it is when the message is typed.
                // With start day 3, typing 2 is rejected and 3 is accepted. A start day changed
                // later is not checked again here.
                if (day > 0 && day >= kothManager.getStartDay()) {
                    kothManager.setEndDay(day);
                    player.sendMessage(PREFIX + ChatColor.GREEN + "End day set to " + day);
                } else {
                    player.sendMessage(PREFIX + ChatColor.RED + "End day must be positive and >= start day!");
                }
            } catch (NumberFormatException e) {
                player.sendMessage(PREFIX + ChatColor.RED + "Invalid number!");
            }
            return;
        }
        if (kothManager.takePendingCaptureTime(player) != null) {
            event.setCancelled(true);
            event.getRecipients().clear();
            try {
                // Only positive values are stored, so 0 or -10 leave the current capture time
                // unchanged.
                int seconds = Integer.parseInt(event.getMessage());
                if (seconds > 0) {
                    kothManager.setCaptureTimeSeconds(seconds);
                    player.sendMessage(PREFIX + ChatColor.GREEN + "KOTH capture time set to " + seconds + " seconds.");
                } else {
                    player.sendMessage(PREFIX + ChatColor.RED + "Capture time must be positive!");
                }
            } catch (NumberFormatException e) {
                player.sendMessage(PREFIX + ChatColor.RED + "Invalid number!");
            }
            return;
        }
        // The remove both tests and clears the zone prompt in one call. A non-null result means
        // the player clicked the zone button and has not answered yet.
        if (settingZone.remove(player) != null) {
            event.setCancelled(true);
            event.getRecipients().clear();
            // Unlike the other prompts, both zone maps are cleared here whatever the input is, so
            // a non-number or non-positive radius ends the prompt and the player must click the
            // zone item again. The center is the position recorded at click time, not where the
            // player stands while typing.
            final Location center = zoneCenters.remove(player);
            // The message and center are copied into final locals so the scheduled task can use
            // them after this event returns.
            final String message = event.getMessage();
            // This event runs off the main thread, so the zone is set through a scheduled task on
            // the server thread.
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override
                public void run() {
                    try {
                        int radius = Integer.parseInt(message);
                        if (radius > 0) {
                            // The zone is saved only for a positive radius; a bad answer leaves
                            // the previous zone in place.
                            kothManager.setZone(center, radius);
                            player.sendMessage(PREFIX + ChatColor.GREEN + "KOTH zone set! Center: " +
                                center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ() +
                                " | Radius: " + radius + " blocks");
                        } else {
                            player.sendMessage(PREFIX + ChatColor.RED + "Radius must be positive!");
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(PREFIX + ChatColor.RED + "Invalid number!");
                    }
                }
            });
        }
    }

    /**
     * A player who quits with the zone prompt open is forgotten.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Both maps are keyed by the Player object, so removing the entries on quit keeps them
        // from holding the departed player and a stale center.
        settingZone.remove(event.getPlayer());
        zoneCenters.remove(event.getPlayer());
    }
}
