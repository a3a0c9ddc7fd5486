// Stand-in for Bukkit's Player: a joined player whose messages, titles and action bars print to standard output.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(equipment);
    /** Every line that reached the player, colour codes stripped. */
    public final List<String> received = new ArrayList<>();
    /** The boss bars this player sees. */
    public final List<org.bukkit.boss.BossBar> bossBars = new ArrayList<>();
    /** The entities hidden from this player. */
    public final Set<UUID> hidden = new HashSet<>();
    private Inventory openInventory;
    private boolean op, sneaking, sprinting;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public GameMode getGameMode() { return gameMode; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getOpenInventory() { return openInventory; }
    public void openInventory(Inventory inv) { openInventory = inv; }
    public void closeInventory() { openInventory = null; }
    public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }
    /**
     * Arm swings, sounds and particles do nothing here; Bukkit sends them to the client.
     */
    public void swingMainHand() { }
    public void playSound(Location loc, Sound sound, float volume, float pitch) { }
    public void spawnParticle(Particle particle, Location loc, int count) { }
    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra) { }

    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().permits(this, permission);
    }

    public void hideEntity(JavaPlugin plugin, Entity entity) {
        // The entity is only recorded here; Bukkit also stops sending the entity to this player.
        hidden.add(entity.getUniqueId());
    }

    /** Records and prints what the player is shown. */
    public void show(String text) {
        String line = ChatColor.stripColor(text);
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }

    @Override
    public void sendMessage(String message) { show(message); }
    public void sendMessage(Component message) { show(PlainTextComponentSerializer.plainText().serialize(message)); }
    public void sendActionBar(Component message) { sendMessage(message); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Timings are ignored and the text joins the chat lines; Bukkit shows a title on screen
        // for the given ticks.
        show(title + " " + subtitle);
    }

    /** Fires PlayerDeathEvent with the inventory as drops, drops what is left; on the next tick the player is back at spawn with full health. */
    @Override
    void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) drops.add(item);
        }
        for (ItemStack item : inventory.getArmorContents()) {
            if (item != null) drops.add(item);
        }
        fall(new PlayerDeathEvent(this, drops));
        inventory.clear();
        equipment.clear();
        // Respawn happens by itself one tick later; in the game the player must choose to respawn.
        Bukkit.getScheduler().runTask(null, () -> {
            teleport(getWorld().getSpawnLocation());
            setHealth(getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue());
        });
    }
}
