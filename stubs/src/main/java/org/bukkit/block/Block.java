// Stand-in for Bukkit's Block: a position in the stand-in world, reading and writing its material.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.dx, y + face.dy, z + face.dz);
    }

    /** A chest reads back as a Chest, a barrel or dispenser as a Container, anything else as a plain state. */
    public BlockState getState() {
        Inventory inv = world.container(x, y, z);
        if (inv == null) return new BlockState(this);
        return getType() == Material.CHEST || getType() == Material.TRAPPED_CHEST ? new Chest(this, inv) : new Container(this, inv);
    }

    public boolean breakNaturally() {
        boolean wasAir = getType().isAir();
        setType(Material.AIR);
        return !wasAir;
    }

    /** 15 under open sky, 0 under a block that blocks movement. */
    public byte getLightFromSky() {
        return (byte) (world.getHighestBlockYAt(x, z) < y ? 15 : 0);
    }

    /** The sky's light less its darkening at night (11 from 13000 to 23000, 4 left under open sky); no block gives light here. */
    public byte getLightLevel() {
        long time = world.getTime();
        return (byte) Math.max(0, getLightFromSky() - (time >= 13000 && time <= 23000 ? 11 : 0));
    }
}
