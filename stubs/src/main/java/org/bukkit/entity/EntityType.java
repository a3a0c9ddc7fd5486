// Stand-in for Bukkit's EntityType: the kinds the plugin names, each made as the matching stand-in class.
package org.bukkit.entity;

import org.bukkit.Location;

public enum EntityType {
    PLAYER, ZOMBIE, HUSK, DROWNED, ZOMBIFIED_PIGLIN, ZOMBIE_VILLAGER, SKELETON, STRAY, SPIDER, CAVE_SPIDER, CREEPER,
    WITCH, ENDERMITE, VEX, VINDICATOR, EVOKER, PILLAGER, RAVAGER, HOGLIN, ZOGLIN, PHANTOM, WARDEN, BOGGED, GHAST,
    BLAZE, MAGMA_CUBE, SLIME, VILLAGER, SNOWBALL, POTION, FIREWORK_ROCKET, MINECART;

    /** A new entity of this kind at the location, not yet in its world. */
    public Entity create(Location loc) {
        return switch (this) {
            case ZOMBIE, DROWNED, ZOMBIE_VILLAGER -> new Zombie(this, loc);
            case HUSK -> new Husk(loc);
            case SKELETON -> new Skeleton(loc);
            case VILLAGER -> new Villager(loc);
            case SNOWBALL -> new Snowball(loc);
            case POTION -> new ThrownPotion(loc);
            case FIREWORK_ROCKET -> new Firework(loc);
            case MINECART -> new Entity(this, loc);
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
            default -> new Mob(this, loc);
        };
    }
}
