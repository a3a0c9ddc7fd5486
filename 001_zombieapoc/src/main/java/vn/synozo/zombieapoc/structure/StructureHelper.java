/*
 * Provides static block-level helpers for structure builders. They decide which materials may be
 * overwritten, check that a spot is standable for a mob, place a block only over replaceable
 * material, and flatten terrain columns toward a target height. isReplaceable is the shared rule
 * that the mob-spawn and placement checks call. levelFoundation sets blocks directly instead, so
 * it overwrites any material in its range. Every method reads or writes the World it is given
 * immediately.
 */
package vn.synozo.zombieapoc.structure;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Shared geometry and safe-placement helpers for {@link Structure} implementations. */
public final class StructureHelper {

    /**
     * The private constructor blocks instances, because the class holds only static methods.
     */
    private StructureHelper() {
    }

    /**
     * Air variants always return true. A material that is neither solid nor occluding falls
     * through to the final true. So the switch only decides solid or occluding materials: the
     * listed ones return true and every other such material returns false.
     */
    public static boolean isReplaceable(Material type) {
        if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) return true;
        if (type.isAir()) return true;
        if (type.isSolid() || type.isOccluding()) {
            switch (type) {
                // --- Overworld Plants ---
                case SHORT_GRASS:
                case TALL_GRASS:
                case FERN:
                case LARGE_FERN:
                case DEAD_BUSH:
                case ROSE_BUSH:
                case SUNFLOWER:
                case LILAC:
                case PEONY:
                case POPPY:
                case DANDELION:
                case BLUE_ORCHID:
                case ALLIUM:
                case AZURE_BLUET:
                case OXEYE_DAISY:
                case CORNFLOWER:
                case LILY_OF_THE_VALLEY:
                case TORCHFLOWER:
                case PINK_PETALS:
                case SPORE_BLOSSOM:
                case BAMBOO:
                case SUGAR_CANE:
                    // --- Vines ---
                case VINE:
                case CAVE_VINES:
                case CAVE_VINES_PLANT:
                case WEEPING_VINES:
                case TWISTING_VINES:
                case TWISTING_VINES_PLANT:
                case WEEPING_VINES_PLANT:
                    // --- Snow ---
                case SNOW:
                case SNOW_BLOCK:
                    // --- Fluids ---
                case WATER:
                case LAVA:
                case BUBBLE_COLUMN:
                    // --- Fire/Light ---
                case FIRE:
                case SOUL_FIRE:
                case CAMPFIRE:
                case SOUL_CAMPFIRE:
                case LANTERN:
                    // --- Ocean ---
                case SEAGRASS:
                case TALL_SEAGRASS:
                case KELP:
                case KELP_PLANT:
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Needs a solid block under the location and replaceable blocks at feet and head height, which
     * gives two free blocks over ground. Only loc's block coordinates are read; blocks are looked
     * up in the world argument, not in loc's own world.
     */
    public static boolean isValidMobSpawn(World world, Location loc) {
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        Block ground = world.getBlockAt(bx, by - 1, bz);
        Block feet = world.getBlockAt(bx, by, bz);
        Block head = world.getBlockAt(bx, by + 1, bz);
        return ground.getType().isSolid() && isReplaceable(feet.getType()) && isReplaceable(head.getType());
    }

    /**
     * Returns early when the block already holds the material. Otherwise it overwrites the block
     * only if isReplaceable allows it. A non-replaceable block is left unchanged, and the caller
     * gets no signal either way.
     */
    public static void setBlockSafe(World world, int x, int y, int z, Material material) {
        Block block = world.getBlockAt(x, y, z);
        if (block.getType() == material) return;
        if (isReplaceable(block.getType())) {
            block.setType(material);
        }
    }

    /**
     * Takes the world from the Location itself, unlike isValidMobSpawn, which is passed a world.
     */
    public static void setBlockSafe(Location loc, Material material) {
        setBlockSafe(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), material);
    }

    /**
     * @see #levelFoundation(World, int, int, int, int, int, Material, int)
     */
    public static void levelFoundation(World world, int centerX, int groundY, int centerZ, int radiusX, int radiusZ, Material fillMaterial) {
        // Uses a default cap of six blocks added or removed per column.
        levelFoundation(world, centerX, groundY, centerZ, radiusX, radiusZ, fillMaterial, 6);
    }

    /**
     * Fills/clears the terrain under a structure's footprint so it sits on flat ground at {@code groundY}.
     *
     * @param maxAdjust Maximum blocks of terrain a single column is allowed to add/remove.
     */
    public static void levelFoundation(World world, int centerX, int groundY, int centerZ, int radiusX, int radiusZ, Material fillMaterial, int maxAdjust) {
        // Works column by column over a (2*radiusX+1) by (2*radiusZ+1) rectangle, using
        // the first free block above getHighestBlockYAt as each column's surface.
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                int wx = centerX + x;
                int wz = centerZ + z;
                int localY = world.getHighestBlockYAt(wx, wz) + 1;
                // Low columns are raised with fillMaterial up to groundY - 1, by at most maxAdjust
                // blocks. Example with groundY 64 and maxAdjust 6: a surface at 60 fills 60..63,
                // while a surface at 50 fills only 58..63 and leaves 50..57 as they were.
                if (localY < groundY) {
                    int fillFrom = Math.max(localY, groundY - maxAdjust);
                    for (int y = fillFrom; y < groundY; y++) {
                        world.getBlockAt(wx, y, wz).setType(fillMaterial);
                    }
                } else if (localY > groundY) {
                    // High columns are cut down by setting air from groundY itself up to localY,
                    // capped at groundY + maxAdjust. Example: a surface at 70 clears 64..70, while
                    // a surface at 80 still clears only 64..70 and leaves the terrain above.
                    int clearTo = Math.min(localY, groundY + maxAdjust);
                    for (int y = groundY; y <= clearTo; y++) {
                        world.getBlockAt(wx, y, wz).setType(Material.AIR);
                    }
                }
            }
        }
    }
}
