/*
 * Builds the plugin's custom items and spawns configured zombie variants. The item getters resolve
 * registry keys through safe, which logs a warning and falls back to an AIR stack. getItemByKey
 * maps config-style keys, including underscore aliases and campfire tiers, onto those builders.
 * spawnCustomZombie spawns a zombie, rolls a weighted type from the "zombies.types" section,
 * applies that type's health, effects, name and persistent flags, and then hands the zombie to the
 * AI applier. spawnBossZombie layers boss settings over that result. The spawn and campfire paths
 * read ZombieApoc.getInstance(), so the plugin instance must be set before they run.
 */
package vn.synozo.zombieapoc;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import vn.synozo.zombieapoc.items.ZItem;
import vn.synozo.zombieapoc.items.ZItemRegistry;

public class ZombieUtils {
    private static final Logger LOG = Logger.getLogger("ZombieApoc");

    /**
     * Looks up the registered ZItem for the key and builds a fresh stack from it. An unregistered
     * key is logged and yields an AIR stack rather than null.
     */
    private static ItemStack safe(String key) {
        ZItem z = ZItemRegistry.getItemByKey(key);
        if (z == null) {
            LOG.warning("[ZombieUtils] Item key not registered: " + key);
            return new ItemStack(Material.AIR);
        }
        return z.create();
    }

    public static ItemStack getBandage() {
        return safe("bandage");
    }

    public static ItemStack getAntivirus() {
        return safe("antivirus");
    }

    public static ItemStack getAdrenaline() {
        return safe("adrenaline");
    }

    public static ItemStack getZombieCamo() {
        return safe("zombie-camo");
    }

    public static ItemStack getRadio() {
        return safe("radio");
    }

    public static ItemStack getNightVisionGoggles() {
        return safe("night-vision-goggles");
    }

    public static ItemStack getMolotov() {
        return safe("molotov");
    }

    /**
     * Builds a plain stack with a display name, optional lore and optional custom model data. A
     * null lore or a cmd of 0 leaves that property unset. If the material has no meta, the bare
     * stack is returned unchanged.
     */
    public static ItemStack createZItem(Material material, String name, List<String> lore, int cmd, String key) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null) meta.setLore(lore);
            if (cmd != 0) meta.setCustomModelData(cmd);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Stacks that are null or have no meta are rejected before the registry lookup. An
     * unregistered key gives false rather than an error, and the actual comparison is left to
     * ZItem.matches.
     */
    public static boolean isZItem(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return false;
        ZItem z = ZItemRegistry.getItemByKey(key);
        return z != null && z.matches(item);
    }

    /**
     * Sets the base follow range from "zombies.ai.follow-range" in the zombies config, defaulting
     * to 40.0. Zombies without the attribute are skipped. Any exception is swallowed, so a failure
     * leaves the zombie's existing range in place.
     */
    public static void applyFollowRange(Zombie zombie, ZombieApoc plugin) {
        try {
            AttributeInstance fr = zombie.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
            if (fr != null) {
                double range = plugin.getZombiesConfig().getDouble("zombies.ai.follow-range", 40.0);
                fr.setBaseValue(range);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts both hyphen and underscore spellings for camo and goggles, and routes each campfire
     * key to makeCampfire with its tier. Any other key is logged and returns AIR. Because the
     * switch is on a String, a null key throws NullPointerException.
     */
    public static ItemStack getItemByKey(String key) {
        ItemStack item = switch (key) {
            case "bandage" -> getBandage();
            case "antivirus" -> getAntivirus();
            case "adrenaline" -> getAdrenaline();
            case "zombie-camo", "zombie_camo" -> getZombieCamo();
            case "radio" -> getRadio();
            case "night-vision-goggles", "night_vision_goggles" -> getNightVisionGoggles();
            case "molotov" -> getMolotov();
            case "campfire_tier1" -> makeCampfire(1);
            case "campfire_tier2" -> makeCampfire(2);
            case "campfire_tier3" -> makeCampfire(3);
            default -> {
                LOG.warning("[ZombieUtils] Unknown item key: " + key);
                yield new ItemStack(Material.AIR);
            }
        };
        return item;
    }

    /**
     * Builds a new written book on every call. Its pages rely on § colour codes for headings and
     * highlighted item names.
     */
    public static ItemStack getGuideBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta != null) {
            meta.setTitle("§cZombie Survival Guide");
            // SurvivalGuideListener opens the guide only for a book whose name says so.
            meta.setDisplayName("§cZombie Survival Guide");
            meta.setAuthor("Survivor");
            meta.addPage("§c§lSURVIVAL GUIDE\n\n§0The world has fallen.\nThe dead are rising.\nYou are one of the few survivors left.\n\n§4WARNING:\n§0- Stay in the light.\n- Watch your sanity.\n- Don't get bitten.");
            meta.addPage("§1§lSANITY\n\n§0Darkness and monsters drain your mind.\n\n§0Symptoms:\n- Whispers\n- Hallucinations\n- Fake damage\n\n§0Cure: Light & safe zones.");
            meta.addPage("§2§lINFECTION\n\n§0Zombies can infect you.\nIf untreated, you reach Rage at 100 pts.\n\n§0Cure: §aAntivirus\n§0(Craft or find in Supply Drops)");
            meta.addPage("§6§lITEMS\n\n§0- §aBandage§0: Stops bleeding\n- §aAntivirus§0: Cures infection\n- §aAdrenaline§0: Speed boost (60s CD)\n- §aZombie Camo§0: Blend in 60s\n- §aRadio§0: Locate supply drops");
            book.setItemMeta(meta);
        }
        return book;
    }

    /**
     * Reads custom model data from the mechanics config at "campfires.tier<N>.custom-model-data";
     * for example, tier 2 reads "campfires.tier2.custom-model-data". The tier is not
     * range-checked, so an unconfigured tier gets a model data of 0 and therefore none. The item
     * is tagged with its tier as an INTEGER under the plugin-namespaced key campfire_tier.
     */
    public static ItemStack makeCampfire(int tier) {
        ZombieApoc plugin = ZombieApoc.getInstance();
        if (plugin == null) return new ItemStack(Material.AIR);
        int cmd = plugin.getMechanicsConfig().getInt("campfires.tier" + tier + ".custom-model-data", 0);
        String name = "§6Campfire of Hope §7(Tier " + tier + ")";
        ItemStack item = new ItemStack(Material.CAMPFIRE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (cmd != 0) meta.setCustomModelData(cmd);
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "campfire_tier"), PersistentDataType.INTEGER, tier);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * One generator is shared by every spawn roll.
     */
    private static final Random RAND = new Random();

    public static Zombie spawnCustomZombie(World world, Location loc) {
        Zombie z = (Zombie) world.spawnEntity(loc, EntityType.ZOMBIE);

        // Roll custom type from config
        ConfigurationSection typesCfg = ZombieApoc.getInstance().getPluginConfig().getConfigurationSection("zombies.types");
        Map<String, Double> typeChances;
        // A missing "zombies.types" section, or one with no keys, falls back to a single "normal"
        // entry, so the roll always has at least one candidate.
        if (typesCfg == null) {
            typeChances = Map.of("normal", 100.0);
        } else {
            // Each key's value is read with getDouble, so a non-numeric entry counts as weight 0
            // and can never be chosen.
            typeChances = typesCfg.getKeys(false).stream()
                .collect(Collectors.toMap(k -> k, typesCfg::getDouble));
            if (typeChances.isEmpty()) {
                typeChances = Map.of("normal", 100.0);
            }
        }

        // This is a cumulative weighted pick. With tank=10, fast=30 and normal=60, the total is
        // 100. A roll of 35 passes tank (running sum 10) and stops at fast (running sum 40). The
        // map's iteration order does not change the odds. If every weight is 0, no entry wins and
        // chosen stays "normal".
        double total = typeChances.values().stream().mapToDouble(Double::doubleValue).sum();
        double roll = RAND.nextDouble() * total;
        double current = 0;
        String chosen = "normal";
        for (Map.Entry<String, Double> e : typeChances.entrySet()) {
            current += e.getValue();
            if (roll < current) {
                // The type name is lowercased so that config keys such as "Tank" still match the
                // switch below.
                chosen = e.getKey().toLowerCase();
                break;
            }
        }

        // Apply custom behavior
        PersistentDataContainer pdc = z.getPersistentDataContainer();
        // With a multiplier of 1.5 (the default), each type's health factor applies to one and a
        // half times BASE_ZOMBIE_HEALTH. For example, tank gets 4 × that amount.
        double baseHealth = ZombieConstants.BASE_ZOMBIE_HEALTH * ZombieApoc.getInstance().getPluginConfig().getDouble("zombies.health-multi", 1.5);

        // Only tank, explosive, poison, screamer and spitter get a type flag in persistent data.
        // Blind, crawler and fast are marked only by effects and name. "normal" and any unknown
        // name take the default branch with base health.
        switch (chosen) {
            case "tank" -> {
                z.setHealth(baseHealth * 4);
                z.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 1, true, false));
                z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, 2, true, false));
                world.playSound(loc, Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 0.8f);
                z.setCustomName("\u00a7c\u00a7lTANK");
                z.setCustomNameVisible(true);
                pdc.set(ZombieApoc.getInstance().getTankKey(), PersistentDataType.BYTE, (byte)1);
            }
            case "explosive" -> {
                z.setHealth(baseHealth * 1.2);
                z.setCustomName("\u00a7eExplosive Zombie");
                z.setCustomNameVisible(true);
                pdc.set(ZombieApoc.getInstance().getExplosiveKey(), PersistentDataType.BYTE, (byte)1);
            }
            case "poison" -> {
                z.setHealth(baseHealth);
                z.getEquipment().setHelmet(new ItemStack(Material.LIME_CONCRETE));
                z.setCustomName("\u00a72Poison Zombie");
                z.setCustomNameVisible(true);
                pdc.set(ZombieApoc.getInstance().getPoisonKey(), PersistentDataType.BYTE, (byte)1);
            }
            case "blind" -> {
                z.setHealth(baseHealth * 1.1);
                z.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false));
                // Location.add changes the passed-in Location in place, so the caller's loc ends
                // up one block higher. Only one branch runs, so it is raised once at most.
                world.spawnParticle(Particle.LARGE_SMOKE, loc.add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
                z.setCustomName("\u00a78Blind Zombie");
                z.setCustomNameVisible(true);
            }
            case "crawler" -> {
                z.setBaby();
                z.setHealth(baseHealth * 0.6);
                z.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 2, true, false));
                z.setCustomName("\u00a77Crawler");
                z.setCustomNameVisible(true);
            }
            case "fast" -> {
                z.setHealth(baseHealth * 0.8);
                z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 1, true, false));
                world.spawnParticle(Particle.ENTITY_EFFECT, loc.add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.1);
                z.setCustomName("\u00a7bFast Zombie");
                z.setCustomNameVisible(true);
            }
            case "screamer" -> {
                z.setHealth(baseHealth * 0.7);
                z.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
                world.spawnParticle(Particle.PORTAL, loc.add(0, 1, 0), 20, 0.3, 0.3, 0.3, 0.1);
                z.setCustomName("\u00a75Screamer Zombie");
                z.setCustomNameVisible(true);
                pdc.set(ZombieApoc.getInstance().getScreamerKey(), PersistentDataType.BYTE, (byte)1);
            }
            case "spitter" -> {
                z.setHealth(baseHealth * 0.9);
                z.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 0, false, false));
                world.spawnParticle(Particle.ITEM_SLIME, loc.add(0, 1, 0), 20, 0.4, 0.4, 0.4, 0.1);
                z.setCustomName("\u00a72Spitter Zombie");
                z.setCustomNameVisible(true);
                pdc.set(ZombieApoc.getInstance().getSpitterKey(), PersistentDataType.BYTE, (byte)1);
            }
            default -> z.setHealth(baseHealth);
        }

        // Common persistent flags
        pdc.set(ZombieApoc.getInstance().getBreakerKey(), PersistentDataType.BYTE, (byte)1);
        pdc.set(ZombieApoc.getInstance().getMutateAgeKey(), PersistentDataType.INTEGER, 0);
        pdc.set(ZombieApoc.getInstance().getMutateKey(), PersistentDataType.INTEGER, 0);

        // AI upgrade
        ZombieApoc.ZombieAIApplier.applyAI(z, ZombieApoc.getInstance());
        return z;
    }

    /**
     * Builds on a normal custom spawn, so the boss keeps the rolled type's effects and flags. Only
     * the name and health are then overridden, and the boss flag is added.
     */
    public static Zombie spawnBossZombie(World world, Location loc) {
        Zombie boss = spawnCustomZombie(world, loc);
        boss.setCustomName("\u00a7c\u00a7lZOMBIE BOSS");
        boss.setCustomNameVisible(true);
        // A fixed 150 that ignores health-multi and the type factor applied earlier.
        boss.setHealth(150);
        boss.getPersistentDataContainer().set(ZombieApoc.getInstance().getBossKey(), PersistentDataType.BYTE, (byte)1);
        // Bukkit orders armour contents as boots, leggings, chestplate and helmet. The two nulls
        // therefore leave the feet and legs empty.
        boss.getEquipment().setArmorContents(new ItemStack[]{
            null, null,
            new ItemStack(Material.DIAMOND_CHESTPLATE),
            new ItemStack(Material.DIAMOND_HELMET)
        });
        world.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 1f, 0.8f);
        return boss;
    }
}
