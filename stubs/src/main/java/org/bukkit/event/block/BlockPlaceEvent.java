// Stand-in for Bukkit's BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's, holds no block placed against, no hand and no build flag.
 */
public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final ItemStack inHand;
    private final Player player;

    public BlockPlaceEvent(Block placed, ItemStack inHand, Player player) {
        this.placed = placed;
        this.inHand = inHand;
        this.player = player;
    }

    public Block getBlockPlaced() { return placed; }
    public Block getBlock() { return placed; }
    public ItemStack getItemInHand() { return inHand; }
    public Player getPlayer() { return player; }
}
