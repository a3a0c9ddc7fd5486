package vn.synozo.zombieapoc.api.events;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Bắn ra khi Blood Moon bắt đầu.
 */
public class BloodMoonStartEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so this class keeps one shared
     * list.
     */
    private static final HandlerList handlers = new HandlerList();

    private final World world;

    public BloodMoonStartEvent(World world) {
        this.world = world;
    }

    /** Thế giới bắt đầu Blood Moon. */
    public World getWorld() { return world; }

    @Override
    @NotNull
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
