// Stand-in for Bukkit's Openable block data: doors, trapdoors and gates.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Openable extends BlockData {
    public Openable(Material material) {
        super(material);
    }
}
