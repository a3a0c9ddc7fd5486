/*
 * Right-clicking the radio reports where and when the next supply drop will land. The answer comes
 * from the plugin's world event task. If there is no task, or it has no drop location, the player
 * hears static instead.
 */
package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

import vn.synozo.zombieapoc.WorldEventTask;
import vn.synozo.zombieapoc.ZombieApoc;

public class RadioItem extends MarkedItem {

    public RadioItem(ZombieApoc plugin) {
        super(plugin, "radio", Material.COMPASS, new NamespacedKey(plugin, "radio"));
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = rightClicked(event);
        if (item == null)
            return;

        Player p = event.getPlayer();
        WorldEventTask events = plugin.getWorldEventTask();
        // A missing task and a task with no scheduled drop both end in the static message, so the
        // drop time is never read without a location.
        Location drop = events == null ? null : events.getNextDropLocation();
        if (drop == null) {
            p.sendMessage(plugin.getMessage("radio-static"));
            return;
        }
        // Rounded up, so a drop under a minute away reads as 1 minute.
        long minutes = Math.max(0, (events.getNextDropTime() - System.currentTimeMillis() + 59999) / 60000);
        // With 61,000 ms left, the minutes value is (61000 + 59999) / 60000 = 2. A drop more than
        // a minute overdue gives a negative quotient, which Math.max turns into 0. The location's
        // block coordinates fill the %x%, %y% and %z% placeholders.
        p.sendMessage(plugin.getMessage("radio-drop")
                .replace("%x%", String.valueOf(drop.getBlockX()))
                .replace("%y%", String.valueOf(drop.getBlockY()))
                .replace("%z%", String.valueOf(drop.getBlockZ()))
                .replace("%minutes%", String.valueOf(minutes)));
    }
}
