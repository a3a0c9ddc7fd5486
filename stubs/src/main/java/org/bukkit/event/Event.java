// Stand-in for Bukkit's Event: the base of everything the plugin manager hands to listeners.
package org.bukkit.event;

public abstract class Event {
    public HandlerList getHandlers() {
        return null;
    }
}
