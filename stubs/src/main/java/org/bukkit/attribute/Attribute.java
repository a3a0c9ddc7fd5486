// Stand-in for Bukkit's Attribute.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_FOLLOW_RANGE, GENERIC_MOVEMENT_SPEED, GENERIC_KNOCKBACK_RESISTANCE
}
