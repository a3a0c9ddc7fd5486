/*
 * Keeps the list of structure types and places them in two ways: on an operator request by id, or
 * when new overworld chunks are generated. The constructor registers the built-in types, and
 * registerStructure can append more. List order matters, because chunk generation tries the types
 * in that order and stops after the first one placed. During generation, canSpawn runs inside the
 * chunk-load event and spawn is scheduled for later, while spawnStructure calls spawn immediately.
 */
package vn.synozo.zombieapoc.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.structure.types.AbandonedHospital;
import vn.synozo.zombieapoc.structure.types.AbandonedOutpostPro;
import vn.synozo.zombieapoc.structure.types.CrashedSupplyPlane;
import vn.synozo.zombieapoc.structure.types.EmergencyBroadcastTower;
import vn.synozo.zombieapoc.structure.types.MilitaryCheckpoint;
import vn.synozo.zombieapoc.structure.types.RansackedSupermarket;
import vn.synozo.zombieapoc.structure.types.SurvivorCamp;

public class StructureManager implements Listener {

    private final ZombieApoc plugin;
    /**
     * Holds types in registration order, which is also the order of getStructureNames and of the
     * per-chunk rolls.
     */
    private final List<Structure> structures = new ArrayList<>();
    /**
     * This generator is unseeded and drives only the chunk rolls and positions, separate from any
     * random source inside the structures.
     */
    private final Random random = new Random();

    public StructureManager(ZombieApoc plugin) {
        this.plugin = plugin;
        registerStructures();
    }

    private void registerStructures() {
        structures.add(new AbandonedOutpostPro(plugin));
        structures.add(new CrashedSupplyPlane(plugin));
        structures.add(new MilitaryCheckpoint(plugin));
        structures.add(new AbandonedHospital(plugin));
        structures.add(new SurvivorCamp(plugin));
        structures.add(new EmergencyBroadcastTower(plugin));
        structures.add(new RansackedSupermarket(plugin));
    }

    public void registerStructure(Structure structure) {
        structures.add(structure);
    }

    /**
     * Matches ids case-insensitively and uses the first match. It returns false only when no
     * registered id matches. The Y of loc is ignored and replaced by the surface height at its X
     * and Z.
     */
    public boolean spawnStructure(String id, Location loc) {
        for (Structure s : structures) {
            if (s.getId().equalsIgnoreCase(id)) {
                World world = loc.getWorld();
                int x = loc.getBlockX();
                int z = loc.getBlockZ();
                // Manual spawns are operator-initiated; snap the requested X/Z to the actual
                // terrain height and spawn even if the terrain check fails.
                int groundY = world.getHighestBlockYAt(x, z) + 1;
                Location spawnLoc = new Location(world, x, groundY, z);
                if (!s.canSpawn(spawnLoc)) {
                    plugin.getLogger().warning("Structure '" + id + "' was force-spawned at "
                            + x + ", " + groundY + ", " + z + " but failed its normal terrain "
                            + "validation (canSpawn) — the result may look incomplete or clip into the terrain.");
                }
                // Runs synchronously on the caller's thread, unlike the scheduled spawn used
                // during chunk generation.
                s.spawn(spawnLoc);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh list on each call, in registration order.
     */
    public List<String> getStructureNames() {
        List<String> names = new ArrayList<>();
        for (Structure s : structures) {
            names.add(s.getId());
        }
        return names;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Acts only on freshly generated chunks, so reloading an explored chunk never places a
        // structure.
        if (event.isNewChunk()) {
            handleStructureSpawn(event.getChunk());
        }
    }

    private void handleStructureSpawn(Chunk chunk) {
        World world = chunk.getWorld();
        // Skips nether and end worlds before any roll is made.
        if (world.getEnvironment() != World.Environment.NORMAL) return;

        for (Structure structure : structures) {
            // Each type gets its own independent roll. With a chance of 0.0015, about 15 in 10,000
            // new chunks pass the roll for that type.
            if (random.nextDouble() < structure.getSpawnChance()) {
                // WORLD GENERATION ONLY:
                // Pick a RANDOM location within the chunk.
                int x = (chunk.getX() << 4) + random.nextInt(16);
                int z = (chunk.getZ() << 4) + random.nextInt(16);
                int y = world.getHighestBlockYAt(x, z) + 1;

                // Skip ocean, river and deep biomes.
                Biome biome = world.getBiome(x, y, z);
                String biomeName = biome.name();
                // Matches on substrings of the biome name, so any biome whose name contains one of
                // these words is skipped. The loop then moves to the next type instead of retrying
                // this one.
                if (biomeName.contains("OCEAN") || biomeName.contains("RIVER") || biomeName.contains("DEEP_")) {
                    continue; // try next structure
                }

                Location loc = new Location(world, x, y, z);
                if (structure.canSpawn(loc)) {
                    // canSpawn has already read the terrain during the load event, but the
                    // building itself is deferred to a scheduler task.
                    Bukkit.getScheduler().runTask(plugin, () -> structure.spawn(loc));
                    // Places at most one structure per chunk; a type whose canSpawn fails still
                    // lets the later types roll.
                    break;
                }
            }
        }
    }
}
