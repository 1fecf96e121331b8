// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerEvent {
    private final Block clicked;
    private final BlockFace face;
    private final Material bucket;

    /**
     * The bucket is kept but never read, whereas Bukkit returns it from getBucket.
     */
    public PlayerBucketEmptyEvent(Player player, Block clicked, BlockFace face, Material bucket) {
        super(player);
        this.clicked = clicked;
        this.face = face;
        this.bucket = bucket;
    }

    public Block getBlockClicked() { return clicked; }
    public BlockFace getBlockFace() { return face; }
}
