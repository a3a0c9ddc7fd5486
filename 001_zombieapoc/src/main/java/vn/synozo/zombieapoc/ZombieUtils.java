package vn.synozo.zombieapoc;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.items.ZItem;
import vn.synozo.zombieapoc.items.ZItemRegistry;

/**
 * Static helpers for building and recognising the plugin's custom items. Keys unknown to
 * ZItemRegistry give an AIR stack instead of null.
 */
public class ZombieUtils {
    private static final Logger LOG = Logger.getLogger("ZombieApoc");

    /**
     * Never returns null. An unregistered key logs a warning on every call and yields AIR, so
     * callers must treat AIR as "missing".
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
     * A null lore leaves the lore unset, and cmd 0 means no custom model data. If the material has
     * no meta, a plain item is returned.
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
     * Items without meta never match, and an unregistered key always returns false.
     */
    public static boolean isZItem(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return false;
        ZItem z = ZItemRegistry.getItemByKey(key);
        return z != null && z.matches(item);
    }

    /**
     * Any exception is swallowed, so a failure leaves the zombie's current follow range unchanged.
     * A missing config entry falls back to 40.0 blocks.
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
     * Underscore spellings are accepted as aliases for the two hyphenated keys. A null key throws
     * NullPointerException from the switch, and an unknown key logs a warning and yields AIR.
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

    public static ItemStack getGuideBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        // The cast relies on WRITTEN_BOOK items carrying BookMeta. The § sequences are Minecraft
        // colour and format codes.
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta != null) {
            meta.setTitle("§cZombie Survival Guide");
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
     * Returns AIR while the plugin instance is unavailable. Tier 2, for example, reads
     * "campfires.tier2.custom-model-data", where 0 means none.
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
            // Stores the tier under the "campfire_tier" key so the placed item can be identified
            // later.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "campfire_tier"), PersistentDataType.INTEGER, tier);
            item.setItemMeta(meta);
        }
        return item;
    }
}
