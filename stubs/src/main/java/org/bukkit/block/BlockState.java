// Stand-in for Bukkit's BlockState: a snapshot view of one block.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public Material getType() { return block.getType(); }
}
