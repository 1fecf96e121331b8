// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.inventory;

/** 36 storage slots (0-8 the hotbar) and four armour slots, boots first. */
public class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];
    private int heldItemSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, "container.inventory");
    }

    public ItemStack[] getArmorContents() {
        ItemStack[] copy = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            copy[i] = armor[i] == null ? null : armor[i].clone();
        }
        return copy;
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            armor[i] = items != null && i < items.length && items[i] != null ? items[i].clone() : null;
        }
    }

    public int getHeldItemSlot() { return heldItemSlot; }
    /**
     * No range check here, whereas Bukkit throws IllegalArgumentException for a slot outside 0-8.
     */
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }

    public ItemStack getItemInHand() {
        ItemStack item = slots[heldItemSlot];
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }

    public void setItemInHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    @Override
    public void clear() {
        super.clear();
        setArmorContents(null);
    }
}
