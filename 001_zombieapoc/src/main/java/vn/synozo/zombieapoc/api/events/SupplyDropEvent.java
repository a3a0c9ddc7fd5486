package vn.synozo.zombieapoc.api.events;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Bắn ra khi một chiếc hàng cứu trợ được thả xuống.
 */
public class SupplyDropEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so this class keeps one shared
     * list of handlers.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Location location;

    public SupplyDropEvent(Location location) {
        this.location = location;
    }

    /** Vị trí hàng cứu trợ rơi xuống. */
    public Location getLocation() { return location; }

    @Override
    @NotNull
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
