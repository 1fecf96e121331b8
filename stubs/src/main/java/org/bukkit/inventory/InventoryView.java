// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: a top inventory above their own. */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public String getTitle() { return top.getTitle(); }

    /** Chest slots first, then the player's storage (9-35) and hotbar (0-8), as the client numbers them. */
    public Inventory getInventory(int rawSlot) {
        // Slot -999 gives the top inventory here; Bukkit returns null.
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    public int countSlots() {
        return top.getSize() + 36;
    }
}
