// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

/** Fired with the block already placed; a cancelled place is undone. */
public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final Block against;
    private final ItemStack item;
    private final Player player;

    public BlockPlaceEvent(Block placed, Block against, ItemStack item, Player player) {
        this.placed = placed;
        this.against = against;
        this.item = item;
        this.player = player;
    }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public ItemStack getItemInHand() { return item; }
    public Player getPlayer() { return player; }
}
