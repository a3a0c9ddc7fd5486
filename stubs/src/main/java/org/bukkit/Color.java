// Stand-in for Bukkit's Color: the firework colours the plugin names.
package org.bukkit;

public final class Color {
    public static final Color RED = new Color();
    public static final Color ORANGE = new Color();
}
