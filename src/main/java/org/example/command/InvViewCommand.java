package org.example.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * /fk inv <player>
 *
 * Opens a live view of another player's inventory.
 * Hotbar and main inventory slots are editable and synced back to the target.
 * Separator rows (slots 9-17 and 45-53) are locked.
 */
public class InvViewCommand implements Listener {

    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    private static final String INV_TITLE_PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &b");

    private final JavaPlugin plugin;

    // viewer UUID -> target UUID
    private final Map<UUID, UUID> viewerToTarget = new HashMap<UUID, UUID>();
    private final Map<UUID, BukkitTask> refreshTasks = new HashMap<UUID, BukkitTask>();
    // viewers whose last click is not yet written back to the target
    private final Set<UUID> syncPending = new HashSet<UUID>();

    public InvViewCommand(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean handle(Player viewer, String[] args) {
        if (!viewer.isOp()) {
            viewer.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
            return true;
        }
        if (args.length < 2) {
            viewer.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk inv <player>");
            return true;
        }

        // Exact name lookup, so partial names do not match.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null || !target.isOnline()) {
            viewer.sendMessage(PREFIX + ChatColor.RED + "Player not found: " + args[1]);
            return true;
        }
        // Viewing oneself is refused since the view and its sync would edit the same inventory the
        // viewer is using.
        if (target.getUniqueId().equals(viewer.getUniqueId())) {
            viewer.sendMessage(PREFIX + ChatColor.RED + "You cannot view your own inventory this way.");
            return true;
        }

        openInvView(viewer, target);
        return true;
    }

    // -------------------------------------------------------------------------

    private void openInvView(final Player viewer, final Player target) {
        // A viewer can hold only one refresh task, so reopening a view first cancels the previous
        // timer.
        stopRefreshTask(viewer.getUniqueId());

        final String title = INV_TITLE_PREFIX + target.getName();
        Inventory gui = Bukkit.createInventory(null, 54, title);
        renderInventory(gui, target);

        // The mapping is stored before the inventory opens so clicks arriving right after opening
        // are recognised.
        viewerToTarget.put(viewer.getUniqueId(), target.getUniqueId());
        viewer.openInventory(gui);

        // First run after a 10-tick delay and then every 10 ticks, roughly twice a second at 20
        // ticks per second.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                if (!viewer.isOnline()) {
                    stopRefreshTask(viewer.getUniqueId());
                    return;
                }
                // The title string identifies this view; if the viewer has switched to any other
                // inventory the timer stops itself, though the viewer entry stays until a matching
                // close event.
                if (viewer.getOpenInventory() == null
                        || viewer.getOpenInventory().getTopInventory() == null
                        || !title.equals(viewer.getOpenInventory().getTopInventory().getTitle())) {
                    stopRefreshTask(viewer.getUniqueId());
                    return;
                }
                if (!target.isOnline()) {
                    viewer.closeInventory();
                    viewer.sendMessage(PREFIX + ChatColor.RED + target.getName() + " disconnected.");
                    stopRefreshTask(viewer.getUniqueId());
                    return;
                }
                // Re-renders every 10 ticks into whatever top inventory is open. While a click
                // waits for its sync the render is skipped, so the edit is not overwritten.
                if (syncPending.contains(viewer.getUniqueId())) return;
                renderInventory(viewer.getOpenInventory().getTopInventory(), target);
                viewer.updateInventory();
            }
        }, 10L, 10L);

        refreshTasks.put(viewer.getUniqueId(), task);
    }

    /**
     * Layout (54 slots):
     *
     *  row 0        : hotbar slots 0-8
     *  row 1        : separator (glass panes), info paper at slot 13
     *  rows 2-4     : inventory slots 9-35 (gui slots 18-44)
     *  row 5        : separator, with equipment display in slots 45-49
     *    45 = boots   46 = leggings   47 = chestplate
     *    48 = helmet  49 = main hand
     *
     * Fixed/locked slots: 9-17, 45-53
     */
    private void renderInventory(Inventory gui, Player target) {
        // Clearing first drops items that vanished from the target since the last render, since
        // null contents leave a slot unset.
        gui.clear();

        // getContents is indexed by inventory slot: 0-8 hotbar and 9-35 main storage, which the
        // loops below rely on.
        ItemStack[] contents = target.getInventory().getContents();
        // Armor contents are ordered boots, leggings, chestplate, helmet, matching display slots
        // 45 to 48.
        ItemStack[] armor = target.getInventory().getArmorContents();
        ItemStack mainHand = target.getItemInHand();

        ItemStack sep = makeSeparator();

        // Hotbar row 0 (slots 0-8, editable)
        for (int i = 0; i < 9; i++)
            gui.setItem(i, cloneOrNull(contents[i]));

        // Separator row 1 (slots 9-17, LOCKED)
        for (int i = 9; i <= 17; i++)
            gui.setItem(i, sep);

        // Info paper — row 1 col 4 = slot 13
        gui.setItem(13, makeInfoItem(target));

        // Inventory rows 2-4 (slots 9-35 -> gui 18-44, editable)
        for (int i = 9; i < 36; i++)
            gui.setItem(i + 9, cloneOrNull(contents[i]));

        // Separator row 5 (slots 45-53, LOCKED)
        for (int i = 45; i <= 53; i++)
            gui.setItem(i, sep);

        // Equipment display in row 5 (slots 45-49, LOCKED)
        gui.setItem(45, makeEquipDisplay(armor[0], "Boots"));
        gui.setItem(46, makeEquipDisplay(armor[1], "Leggings"));
        gui.setItem(47, makeEquipDisplay(armor[2], "Chestplate"));
        gui.setItem(48, makeEquipDisplay(armor[3], "Helmet"));
        gui.setItem(49, makeEquipDisplay(mainHand, "Main hand"));
    }

    // -------------------------------------------------------------------------
    // Lock + sync
    // -------------------------------------------------------------------------

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player viewer = (Player) event.getWhoClicked();
        // Only players with an active view are handled; the title prefix check below further
        // limits this to the view itself.
        if (!viewerToTarget.containsKey(viewer.getUniqueId())) return;

        Inventory top = event.getInventory();
        if (top == null || top.getTitle() == null) return;
        // Matches by prefix because the full title also contains the target's name.
        if (!top.getTitle().startsWith(INV_TITLE_PREFIX)) return;

        // A double-click gathers matching items from the whole view, the locked equipment
        // displays included, so it is refused.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
            return;
        }
        // Unless an earlier click still waits for its sync, the view is rendered afresh before
        // this click applies, so the sync writes back what the target holds now.
        Player target = Bukkit.getPlayer(viewerToTarget.get(viewer.getUniqueId()));
        if (target != null && !syncPending.contains(viewer.getUniqueId())) renderInventory(top, target);

        int rawSlot = event.getRawSlot();
        // Raw slots at or above the top size (54) belong to the viewer's own inventory, so clicks
        // there are never cancelled. They are synced, as a shift-click there moves the item into
        // the view.
        if (rawSlot >= top.getSize()) { // player bottom inv — allow
            scheduleSync(viewer, top);
            return;
        }

        // Only the separator rows are cancelled, so a click on the equipment display slots 45-49
        // or the info paper at 13 is blocked through this range check too.
        if (isFixedSlot(rawSlot)) {
            event.setCancelled(true);
            return;
        }

        // Editable — allow then sync back
        scheduleSync(viewer, top);
    }

    private void scheduleSync(final Player viewer, final Inventory gui) {
        // Runs on the next tick; by then the viewer may have closed the view or the target may
        // have left, so both are looked up again instead of captured.
        syncPending.add(viewer.getUniqueId());
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                syncPending.remove(viewer.getUniqueId());
                UUID targetId = viewerToTarget.get(viewer.getUniqueId());
                if (targetId == null) return;
                Player target = Bukkit.getPlayer(targetId);
                if (target == null || !target.isOnline()) return;

                // Hotbar slots 0-8
                for (int i = 0; i < 9; i++)
                    target.getInventory().setItem(i, cloneOrNull(gui.getItem(i)));

                // Inventory slots 18-44 -> 9-35
                for (int guiSlot = 18; guiSlot <= 44; guiSlot++)
                    target.getInventory().setItem(guiSlot - 9, cloneOrNull(gui.getItem(guiSlot)));

                // Armor/mainhand slots are display-only and not written back

                target.updateInventory();
            }
        });
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player viewer = (Player) event.getPlayer();
        UUID viewerId = viewer.getUniqueId();
        // Clean-up happens only when the closed inventory carries the view title, so closing some
        // other inventory keeps the mapping.
        if (!viewerToTarget.containsKey(viewerId)) return;
        Inventory inv = event.getInventory();
        if (inv == null || inv.getTitle() == null) return;
        if (!inv.getTitle().startsWith(INV_TITLE_PREFIX)) return;
        // Cancelling the timer and dropping the mapping together keeps both maps keyed by the same
        // set of viewers.
        stopRefreshTask(viewerId);
        viewerToTarget.remove(viewerId);
    }

    // -------------------------------------------------------------------------
    // Fixed/locked slots: separators row 1 (9-17) + separators row 5 (45-53)
    // -------------------------------------------------------------------------

    private boolean isFixedSlot(int slot) {
        return (slot >= 9 && slot <= 17) || (slot >= 45 && slot <= 53);
    }

    // -------------------------------------------------------------------------
    // Item factories
    // -------------------------------------------------------------------------

    private ItemStack makeSeparator() {
        ItemStack sep = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 7);
        ItemMeta m = sep.getItemMeta();
        m.setDisplayName(" ");
        sep.setItemMeta(m);
        return sep;
    }

    private ItemStack makeBarrier(String label) {
        ItemStack b = new ItemStack(Material.BARRIER, 1);
        ItemMeta m = b.getItemMeta();
        m.setDisplayName(ChatColor.DARK_GRAY + label + ": " + ChatColor.RED + "Empty");
        b.setItemMeta(m);
        return b;
    }

    /**
     * Equipment slot display item.
     * Uses a clone of the real item so its meta is preserved; empty slots
     * show a barrier. A gold material name is set if there is no custom name.
     */
    @SuppressWarnings("deprecation")
    private ItemStack makeEquipDisplay(ItemStack item, String slotName) {
        // Empty equipment slots show a barrier labelled with the slot name, such as "Boots:
        // Empty".
        if (item == null || item.getType() == Material.AIR)
            return makeBarrier(slotName);

        // Clone so we don't modify the player's actual item
        ItemStack display = item.clone();
        ItemMeta meta = display.getItemMeta();
        // Without meta the clone is shown unchanged, with no gold name added.
        if (meta == null) return display;

        // Title: item's own name or formatted material name
        if (!meta.hasDisplayName()) {
            meta.setDisplayName(ChatColor.GOLD + formatItemName(item));
        }

        // Lore: keep existing lore as-is, add nothing
        List<String> lore = meta.hasLore() ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
        // Existing lore is written back as a copy; an empty list leaves the lore untouched.
        if (!lore.isEmpty()) {
            meta.setLore(lore);
        }

        display.setItemMeta(meta);
        return display;
    }

    private ItemStack makeInfoItem(Player target) {
        ItemStack info = new ItemStack(Material.PAPER, 1);
        ItemMeta m = info.getItemMeta();
        m.setDisplayName(ChatColor.YELLOW + target.getName() + "'s Inventory");
        List<String> lore = new ArrayList<String>();
        // Health is shown with one decimal against a fixed 20, so a raised max health is not
        // reflected.
        lore.add(ChatColor.GRAY + "Health: " + ChatColor.RED + String.format("%.1f", target.getHealth()) + "/20");
        lore.add(ChatColor.GRAY + "Food:   " + ChatColor.GREEN + target.getFoodLevel() + "/20");
        // getExp is the progress fraction to the next level, so 0.456 shows as 46%.
        lore.add(ChatColor.GRAY + "XP:     " + ChatColor.YELLOW + "Lvl " + target.getLevel() + ChatColor.GRAY + " (" + Math.round(target.getExp() * 100) + "% to next)");
        lore.add(ChatColor.GRAY + "Mode:   " + ChatColor.AQUA + target.getGameMode().name());
        lore.add(ChatColor.DARK_GRAY + "Items can be taken or moved.");
        m.setLore(lore);
        info.setItemMeta(m);
        return info;
    }

    private ItemStack cloneOrNull(ItemStack item) {
        // Air and null both become null so empty slots stay empty instead of holding an air stack.
        if (item == null || item.getType() == Material.AIR) return null;
        return item.clone();
    }

    private String formatItemName(ItemStack item) {
        if (item == null) return "Air";
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName())
            return item.getItemMeta().getDisplayName();
        String raw = item.getType().name().replace('_', ' ').toLowerCase();
        // Example: DIAMOND_SWORD becomes "Diamond sword"; only the first letter is capitalised.
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    @SuppressWarnings("deprecation")
    private String vanillaName(Enchantment e) {
        String n = e.getName();
        if (n.equals("PROTECTION_ENVIRONMENTAL")) return "Protection";
        if (n.equals("PROTECTION_FIRE")) return "Fire Protection";
        if (n.equals("PROTECTION_FALL")) return "Feather Falling";
        if (n.equals("PROTECTION_EXPLOSIONS")) return "Blast Protection";
        if (n.equals("PROTECTION_PROJECTILE")) return "Projectile Protection";
        if (n.equals("OXYGEN")) return "Respiration";
        if (n.equals("WATER_WORKER")) return "Aqua Affinity";
        if (n.equals("THORNS")) return "Thorns";
        if (n.equals("DAMAGE_ALL")) return "Sharpness";
        if (n.equals("DAMAGE_UNDEAD")) return "Smite";
        if (n.equals("DAMAGE_ARTHROPODS")) return "Bane of Arthropods";
        if (n.equals("KNOCKBACK")) return "Knockback";
        if (n.equals("FIRE_ASPECT")) return "Fire Aspect";
        if (n.equals("LOOT_BONUS_MOBS")) return "Looting";
        if (n.equals("DIG_SPEED")) return "Efficiency";
        if (n.equals("SILK_TOUCH")) return "Silk Touch";
        if (n.equals("DURABILITY")) return "Unbreaking";
        if (n.equals("LOOT_BONUS_BLOCKS")) return "Fortune";
        if (n.equals("ARROW_DAMAGE")) return "Power";
        if (n.equals("ARROW_KNOCKBACK")) return "Punch";
        if (n.equals("ARROW_FIRE")) return "Flame";
        if (n.equals("ARROW_INFINITE")) return "Infinity";
        if (n.equals("LUCK")) return "Luck of the Sea";
        if (n.equals("LURE")) return "Lure";
        // Any enchantment not listed falls back to its lowercased internal name with spaces, for
        // example "some name".
        return n.replace('_', ' ').toLowerCase();
    }

    private String toRoman(int level) {
        switch (level) {
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "IV";
            case 5:
                return "V";
            default:
                // Levels outside 1-5, including 0 and negatives, are shown as plain digits.
                return String.valueOf(level);
        }
    }

    // -------------------------------------------------------------------------

    private void stopRefreshTask(UUID viewerId) {
        // Removing before cancelling makes repeat calls harmless for an already stopped viewer.
        BukkitTask task = refreshTasks.remove(viewerId);
        if (task != null) task.cancel();
    }

    /**
     * Cancels every timer and forgets every viewer; the iterator's remove is used so the map is
     * not changed outside the iteration.
     */
    public void cleanup() {
        Iterator<Map.Entry<UUID, BukkitTask>> it = refreshTasks.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().cancel();
            it.remove();
        }
        viewerToTarget.clear();
    }
}
