// Stand-in for Bukkit's Biome: the stand-in world is all plains.
package org.bukkit.block;

public enum Biome {
    PLAINS
}
