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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;

public class AdrenalineItem implements ZItem {

    /**
     * 60000 ms is 60 seconds, measured against wall-clock System.currentTimeMillis.
     */
    private static final long COOLDOWN_MS = 60000;
    private final ZombieApoc plugin;
    private final NamespacedKey itemKey;
    private final NamespacedKey cooldownKey;

    public AdrenalineItem(ZombieApoc plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "adrenaline");
        this.cooldownKey = new NamespacedKey(plugin, "adrenaline_cd");
    }

    @Override
    public String getKey() {
        // This is the registry key; registering another item with the same key would replace this
        // one in ZItemRegistry.
        return "adrenaline";
    }

    @Override
    public ItemStack create() {
        ItemStack item = new ItemStack(Material.GHAST_TEAR);
        ItemMeta meta = item.getItemMeta();
        // If meta is null, a plain ghast tear without the tag is returned, and matches would not
        // recognise it.
        if (meta != null) {
            meta.setDisplayName(plugin.getItemName("adrenaline"));
            meta.setLore(plugin.getItemLore("adrenaline"));
            // The byte value itself is never read; matches only tests that a BYTE entry exists, so
            // renaming the item or changing its lore does not stop it being recognised.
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
        // Left-clicks pass through untouched and are not cancelled.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        Player p = event.getPlayer();
        ItemStack item = event.getItem();

        if (item == null || !item.hasItemMeta())
            return;

        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // This repeats the matches test, so a direct call with some other item does nothing.
        if (!pdc.has(itemKey, PersistentDataType.BYTE))
            return;

        // This happens before the cooldown check, so a use refused by the cooldown still
        // suppresses the vanilla interaction.
        event.setCancelled(true); // Prevent using in hand

        // Check Cooldown
        long now = System.currentTimeMillis();
        // On first use nothing is stored and 0 is read, so now < 0 + 60000 is false and the use
        // goes ahead.
        long lastUse = p.getPersistentDataContainer().getOrDefault(cooldownKey, PersistentDataType.LONG, 0L);

        if (now < lastUse + COOLDOWN_MS) {
            // Integer division truncates: 59,999 ms left shows "59s", and 800 ms left shows "0s".
            long left = (lastUse + COOLDOWN_MS - now) / 1000;
            p.sendMessage("§cAdrenaline on cooldown! §7(" + left + "s remaining)");
            return;
        }

        // Set Cooldown
        p.getPersistentDataContainer().set(cooldownKey, PersistentDataType.LONG, now);

        // One item is consumed per successful use. The cooldown stamp written just above already
        // refuses a second click that arrives at once.
        item.setAmount(item.getAmount() - 1);

        // Apply Effect
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 2)); // Speed 3, 10s
        p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, 0)); // Strength 1, 10s
        p.sendMessage("§c⚡ Adrenaline injected! You feel a rush of energy!");
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH, 1f, 2f);

        // Side effect: Crash
        new BukkitRunnable() {
            @Override
            public void run() {
                // This runs 200 ticks later, matching the buffs' 200-tick duration. If the player
                // is offline at that moment, the crash is skipped rather than deferred.
                if (p.isOnline()) {
                    // 100 ticks is 5 seconds, and amplifier 1 is level II.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1));
                    p.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, 100, 1));
                    p.sendMessage("§8The adrenaline wears off...");
                }
            }
        }.runTaskLater(plugin, 200L);
    }

}
