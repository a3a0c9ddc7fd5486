package vn.synozo.zombieapoc.api.events;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Bắn ra khi Blood Moon kết thúc.
 */
public class BloodMoonEndEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so this class keeps one shared
     * list.
     */
    private static final HandlerList handlers = new HandlerList();

    private final World world;

    public BloodMoonEndEvent(World world) {
        this.world = world;
    }

    /** Thế giới vừa kết thúc Blood Moon. */
    public World getWorld() { return world; }

    @Override
    @NotNull
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
