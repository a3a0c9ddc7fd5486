/*
 * Turns player block events into changes to the turret registry. Placing a dispenser or player
 * head whose item name contains "Turret" or "Sentry" registers a turret owned by the placer.
 * Breaking a registered block removes it, but only for its owner or a holder of zapoc.admin.
 * Right-clicking a registered block toggles the turret when sneaking, loads ammo when holding a
 * nugget, arrow or ingot, and otherwise prints its status. Every lookup uses the block's location,
 * the same key createTurret stores under.
 */
package vn.synozo.zombieapoc.mechanic.turret;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vn.synozo.zombieapoc.ZombieApoc;

/**
 * Handles player interactions with turret blocks: placement, removal and interaction.
 */
public class TurretListener implements Listener {

    /**
     * Used only to read the ammo cap while loading ammo.
     */
    private final ZombieApoc plugin;
    private final TurretManager turretManager;

    public TurretListener(ZombieApoc plugin, TurretManager turretManager) {
        this.plugin = plugin;
        this.turretManager = turretManager;
    }

    /**
     * Handle placing a turret block.
     * A turret is a dispenser or player head whose display name contains "Turret" or "Sentry".
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Running at MONITOR with ignoreCancelled means the turret is registered only when the
        // placement actually stands after other handlers have run.
        ItemStack item = event.getItemInHand();

        if (!isTurretItem(item)) return;

        Block block = event.getBlockPlaced();

        // The placed block's type is checked as well as the item's, because a head placed on a
        // wall becomes PLAYER_WALL_HEAD, which isTurretBlock also accepts.
        if (!Turret.isTurretBlock(block.getType())) return;

        Player player = event.getPlayer();

        // Create turret
        boolean created = turretManager.createTurret(block.getLocation(), player.getName());

        // createTurret returns false when a turret is already keyed at this block location, and
        // nothing is changed in that case.
        if (created) {
            player.sendMessage(Component.text("[Turret] ", NamedTextColor.GOLD)
                .append(Component.text("Sentry turret placed! Right-click to toggle.", NamedTextColor.GREEN)));
        } else {
            player.sendMessage(Component.text("[Turret] ", NamedTextColor.GOLD)
                .append(Component.text("A turret already exists at this location.", NamedTextColor.RED)));
        }
    }

    /**
     * Handle breaking a turret block - only the owner can break it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // Blocks that are not registered turrets are ignored, so ordinary dispensers and heads
        // break normally.
        Turret turret = turretManager.getTurret(block.getLocation());

        if (turret == null) return;

        Player player = event.getPlayer();

        // Check ownership
        if (!turret.getOwner().equals(player.getName()) && !player.hasPermission("zapoc.admin")) {
            event.setCancelled(true);
            player.sendMessage(Component.text("[Turret] ", NamedTextColor.GOLD)
                .append(Component.text("You do not own this turret.", NamedTextColor.RED)));
            return;
        }

        // Remove the turret
        turretManager.removeTurret(block.getLocation());
        // The message is sent only after the turret has been removed from the registry and the
        // data file has been rewritten.
        player.sendMessage(Component.text("[Turret] ", NamedTextColor.GOLD)
            .append(Component.text("Turret removed.", NamedTextColor.YELLOW)));
    }

    /**
     * Handle interacting with a turret:
     * - Sneak + right-click: toggle turret on/off
     * - Right-click with ammo item: load ammo into turret
     * - Right-click without sneaking + no ammo: show status
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block count; left-clicks and clicks in the air fall through
        // untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        Turret turret = turretManager.getTurret(block.getLocation());
        if (turret == null) return;

        // Cancelling before the hand check stops the block's own use, such as opening the
        // dispenser, for the off-hand event as well as the main-hand one.
        event.setCancelled(true);
        // The click is passed on to the off hand too; only the main hand's event acts.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();

        // Sneak + right-click: toggle
        if (player.isSneaking()) {
            // Toggling only flips the flag; the manager's repeating task reads it on its next
            // cycle.
            turret.setActive(!turret.isActive());

            Component statusComp = turret.isActive()
                ? Component.text("ACTIVATED", NamedTextColor.GREEN, TextDecoration.BOLD)
                : Component.text("DEACTIVATED", NamedTextColor.RED, TextDecoration.BOLD);
            player.sendMessage(Component.text("[Turret] ", NamedTextColor.GOLD)
                .append(statusComp));
            return;
        }

        // Check if right-clicking with ammo
        ItemStack handItem = player.getInventory().getItemInMainHand();
        // A value of 0 means the held item is not ammo, which sends control on to the status
        // display.
        int ammoPerItem = getAmmoValue(handItem);

        if (ammoPerItem > 0) {
            // Load ammo - fill turret first, only consume what fits
            int loadMaxAmmo = plugin.getTurretsConfig().getInt("turrets.max-ammo", 256);
            // A turret already above the max (the max was lowered) has no room, not negative room.
            int loadMaxLoad = Math.max(0, loadMaxAmmo - turret.getAmmo());
            // Uses just enough items to fill the room, rounded up: with 6 rounds of room and a
            // stack of 5 iron ingots (9 each), ceil(6/9) = 1 ingot is used; with iron nuggets,
            // min(stack, 6) nuggets are used.
            int itemsCanUse = Math.min(handItem.getAmount(), (int) Math.ceil((double) loadMaxLoad / ammoPerItem));
            // The last item can supply more than fits, and the excess is dropped: in the ingot
            // case 9 is cut to 6. With no room, 0 items are used and the message reports 0 loaded.
            int ammoToLoad = Math.min(itemsCanUse * ammoPerItem, loadMaxLoad);
            // addAmmo applies the cap again, reading the config a second time.
            turret.addAmmo(ammoToLoad);
            // The held stack is changed in place, so the used items leave the player's hand.
            handItem.setAmount(handItem.getAmount() - itemsCanUse);
            player.sendMessage(Component.text("[Turret] ", NamedTextColor.GOLD)
                .append(Component.text("Loaded ", NamedTextColor.AQUA))
                .append(Component.text(ammoToLoad + " ammo. Total: " + turret.getAmmo(), NamedTextColor.YELLOW)));
            return;
        }

        // Right-click without sneak: show status
        Component active = turret.isActive()
            ? Component.text("ACTIVE", NamedTextColor.GREEN)
            : Component.text("INACTIVE", NamedTextColor.RED);
        // The status box shows the turret's current owner, state, ammo, range and damage.
        player.sendMessage(Component.text("╔══ Sentry Turret ══════╗", NamedTextColor.GOLD));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
            .append(Component.text("Owner  : ", NamedTextColor.WHITE))
            .append(Component.text(turret.getOwner(), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
            .append(Component.text("Status : ", NamedTextColor.WHITE))
            .append(active));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
            .append(Component.text("Ammo   : ", NamedTextColor.WHITE))
            .append(Component.text(String.valueOf(turret.getAmmo()), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
            .append(Component.text("Range  : ", NamedTextColor.WHITE))
            .append(Component.text(turret.getRange() + " blocks", NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("║ ", NamedTextColor.GOLD)
            .append(Component.text("Damage : ", NamedTextColor.WHITE))
            .append(Component.text(String.valueOf(turret.getDamage()), NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d", NamedTextColor.GOLD));
        player.sendMessage(Component.text("Sneak + right-click to toggle. Right-click with ammo to load.", NamedTextColor.GRAY));
    }

    /**
     * Check if an ItemStack is a turret item.
     */
    private boolean isTurretItem(ItemStack item) {
        // Only dispenser and player-head items can be turret items, and only when they carry item
        // meta with a name.
        if (item == null) return false;
        if (item.getType() != Material.DISPENSER && item.getType() != Material.PLAYER_HEAD) return false;

        if (!item.hasItemMeta()) return false;

        ItemMeta meta = item.getItemMeta();

        // Check display name
        Component nameComponent = meta.displayName();
        // The modern component name is checked first, then the legacy string name; a match in
        // either one is enough.
        if (nameComponent != null) {
            String plain = PlainTextComponentSerializer.plainText().serialize(nameComponent);
            // Plain-text serialization strips colour and formatting, so a coloured name still
            // matches; the match is case-sensitive, so "turret" in lower case does not count.
            if (plain.contains("Turret") || plain.contains("Sentry")) return true;
        }

        // Check legacy display name
        if (meta.hasDisplayName()) {
            String legacy = meta.getDisplayName();
            if (legacy.contains("Turret") || legacy.contains("Sentry")) return true;
        }

        return false;
    }

    /**
     * Get ammo value of an item.
     */
    private int getAmmoValue(ItemStack item) {
        // Each item is worth a fixed number of rounds: nugget 1, arrow 2, ingot 9; every other
        // type, including air, is worth 0.
        if (item == null || item.getType() == Material.AIR) return 0;

        return switch (item.getType()) {
            case IRON_NUGGET -> 1;
            case ARROW -> 2;
            case IRON_INGOT -> 9;
            default -> 0;
        };
    }
}
