// Stand-in for Bukkit's PlayerInteractEvent: a right-click with one hand's item, on air or a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's event, it gives no clicked block face and no hasItem, hasBlock or use-result
 * methods.
 */
public class PlayerInteractEvent extends CancellableEvent {
    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
        this(player, action, item, clicked, EquipmentSlot.HAND);
    }

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, EquipmentSlot hand) {
        this.player = player;
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
}
