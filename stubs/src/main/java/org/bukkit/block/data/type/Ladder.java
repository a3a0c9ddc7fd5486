// Stand-in for Bukkit's Ladder block data, with its facing.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Ladder extends BlockData {
    private BlockFace facing = BlockFace.NORTH;

    public Ladder(Material material) {
        super(material);
    }

    public void setFacing(BlockFace facing) { this.facing = facing; }
}
