package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;

public class NightVisionGogglesItem implements ZItem {

    private final ZombieApoc plugin;
    private final NamespacedKey itemKey;

    public NightVisionGogglesItem(ZombieApoc plugin) {
        this.plugin = plugin;
        this.itemKey = plugin.getGogglesKey();
    }

    @Override
    public String getKey() {
        return "night-vision-goggles";
    }

    @Override
    public ItemStack create() {
        ItemStack item = new ItemStack(Material.LEATHER_HELMET);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getItemName("night-vision-goggles"));
            meta.setLore(plugin.getItemLore("night-vision-goggles"));
            // This marker, not the name or material, is what matches() and onInteract() check.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public boolean matches(ItemStack itemStack) {
        if (itemStack == null || !itemStack.hasItemMeta())
            return false;
        ItemMeta meta = itemStack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(itemKey, PersistentDataType.BYTE);
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        // Left clicks are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null || !matches(item))
            return;

        // Cancelled so the vanilla use of the item does not run.
        event.setCancelled(true);
        // The goggles go on the head; a helmet already there goes back into the inventory.
        ItemStack worn = p.getInventory().getHelmet();
        ItemStack goggles = item.clone();
        goggles.setAmount(1);
        p.getInventory().setHelmet(goggles);
        item.setAmount(item.getAmount() - 1);
        if (worn != null && worn.getType() != Material.AIR) {
            p.getInventory().addItem(worn);
        }
        p.sendMessage(plugin.getMessage("goggles-equipped"));
    }
}
