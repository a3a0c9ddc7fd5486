package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;

public class AntivirusItem implements ZItem {

    private final ZombieApoc plugin;
    private final NamespacedKey itemKey;

    public AntivirusItem(ZombieApoc plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "antivirus");
    }

    @Override
    public String getKey() {
        return "antivirus";
    }

    @Override
    public ItemStack create() {
        ItemStack item = new ItemStack(Material.IRON_NUGGET);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getItemName("antivirus"));
            meta.setLore(plugin.getItemLore("antivirus"));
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
        // Only right-clicks count. Left-clicks and physical triggers are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null || !matches(item))
            return;

        // Cancelling stops the vanilla use of the nugget.
        event.setCancelled(true);
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // Either infection state counts, and both are removed, as /zapoc cure does.
        if (pdc.has(plugin.getInfectKey(), PersistentDataType.INTEGER)
                || pdc.has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER)) {
            pdc.remove(plugin.getInfectKey());
            pdc.remove(plugin.getInfectionPointsKey());
            p.sendMessage("\u00a7aYou have been cured of the infection!");
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            // Only used up when it actually cured something.
            item.subtract(1);
        } else {
            p.sendMessage("\u00a7cYou are not infected!");
        }
    }
}
