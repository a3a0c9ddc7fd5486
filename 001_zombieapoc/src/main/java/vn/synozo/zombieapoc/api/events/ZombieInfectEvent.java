package vn.synozo.zombieapoc.api.events;

import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Bắn ra khi một người chơi bị nhiễm bệnh bởi zombie. Có thể hủy.
 */
public class ZombieInfectEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so this class keeps one shared
     * list.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final Zombie source;
    /**
     * Starts as false, and stays false until a listener calls setCancelled(true).
     */
    private boolean cancelled;

    public ZombieInfectEvent(Player player, Zombie source) {
        this.player = player;
        this.source = source;
    }

    /** Người chơi bị nhiễm bệnh. */
    public Player getPlayer() { return player; }

    /** Zombie gây nhiễm bệnh. */
    public Zombie getSource() { return source; }

    @Override
    public boolean isCancelled() { return cancelled; }

    /**
     * A later listener can set this back to false and undo an earlier cancellation.
     */
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    @NotNull
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
