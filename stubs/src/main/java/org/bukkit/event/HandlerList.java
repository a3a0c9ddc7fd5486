// Stand-in for Bukkit's HandlerList: an event class's list token, and unregistering a listener.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregister(listener);
    }
}
