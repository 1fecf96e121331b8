// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

/** Slots of items; a chest-like inventory or the storage part of a player inventory. */
public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public int getSize() { return slots.length; }
    public String getTitle() { return title; }
    public String getName() { return title; }
    public List<HumanEntity> getViewers() { return viewers; }

    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType() == org.bukkit.Material.AIR ? null : item;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            copy[i] = getItem(i);
        }
        return copy;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /** Stacks each item onto similar ones (up to 64), then into empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n].clone();
            for (int i = 0; i < slots.length && item.getAmount() > 0; i++) {
                ItemStack slot = getItem(i);
                // Every material stacks to 64 here, whereas Bukkit stops at the material's own
                // maximum, such as 16 for ender pearls.
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < 64) {
                    int moved = Math.min(64 - slot.getAmount(), item.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            while (item.getAmount() > 0) {
                int empty = firstEmpty();
                if (empty < 0) {
                    left.put(n, item);
                    break;
                }
                ItemStack part = item.clone();
                part.setAmount(Math.min(64, item.getAmount()));
                setItem(empty, part);
                item.setAmount(item.getAmount() - part.getAmount());
            }
        }
        return left;
    }

}
