// Stand-in for Bukkit's Particle: the names the plugin spawns; the stand-in server draws nothing.
package org.bukkit;

public enum Particle {
    BLOCK, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, END_ROD, ENTITY_EFFECT, EXPLOSION_EMITTER, FLAME, HEART, ITEM_SLIME,
    LARGE_SMOKE, PORTAL, SCULK_SOUL, SMOKE, SONIC_BOOM, SQUID_INK
}
