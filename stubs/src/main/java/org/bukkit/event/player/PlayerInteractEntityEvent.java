// Stand-in for Bukkit's PlayerInteractEntityEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/**
 * Lacks Bukkit's getHand, the hand used.
 */
public class PlayerInteractEntityEvent extends CancellableEvent {
    private final Player player;
    private final Entity clicked;

    public PlayerInteractEntityEvent(Player player, Entity clicked) {
        this.player = player;
        this.clicked = clicked;
    }

    public Player getPlayer() { return player; }
    public Entity getRightClicked() { return clicked; }
}
