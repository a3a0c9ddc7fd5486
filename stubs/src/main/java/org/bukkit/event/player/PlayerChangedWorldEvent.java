// Stand-in for Bukkit's PlayerChangedWorldEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * No origin world, unlike Bukkit's.
 */
public class PlayerChangedWorldEvent extends Event {
    private final Player player;

    public PlayerChangedWorldEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
