// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shift) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.shift = shift;
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    /**
     * Only LEFT or SHIFT_LEFT come back here, whereas Bukkit reports the client's actual click,
     * such as RIGHT or NUMBER_KEY.
     */
    public ClickType getClick() { return shift ? ClickType.SHIFT_LEFT : ClickType.LEFT; }
    public int getSlot() { return view.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getSlot());
    }
}
