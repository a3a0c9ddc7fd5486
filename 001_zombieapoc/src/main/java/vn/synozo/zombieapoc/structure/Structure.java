package vn.synozo.zombieapoc.structure;

import org.bukkit.Location;

/**
 * Implementations are registered with StructureManager, which rolls getSpawnChance for each new
 * chunk and calls canSpawn before spawn.
 */
public interface Structure {
    /**
     * @return A unique identifier for this structure type.
     */
    String getId();

    /**
     * Checks if this structure can be spawned at the given location.
     * @param loc Proposed center location.
     * @return true if it's safe to spawn here.
     */
    boolean canSpawn(Location loc);

    /**
     * Spawns the structure at the given location.
     * @param loc Center location for the structure.
     */
    void spawn(Location loc);

    /**
     * Returns the chance (0.0 to 1.0) of this structure spawning in a new chunk.
     */
    double getSpawnChance();
}
