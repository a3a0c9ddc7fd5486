// Stand-in for Bukkit's ChunkLoadEvent.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/**
 * Lacks the getWorld that Bukkit's chunk events have.
 */
public class ChunkLoadEvent extends Event {
    private final Chunk chunk;
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
        this.newChunk = newChunk;
    }

    public Chunk getChunk() { return chunk; }
    public boolean isNewChunk() { return newChunk; }
}
