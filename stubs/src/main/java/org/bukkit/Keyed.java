// Stand-in for Bukkit's Keyed: something named by a NamespacedKey.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
