/*
 * Decides whether a custom zombie spawns, picks its type and builds it. Server active days gate
 * the spawn chance, the difficulty multiplier and which configured types may be picked.
 * transformZombie applies a type's name, health, potions, head and ability flag, then has the
 * evolution service add a tier and sets the follow range. spawnBossZombie starts from a custom
 * zombie and clears its tier so it is re-evolved on boss health.
 */
package vn.synozo.zombieapoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class ZombieSpawnService {

	public static double getDifficultyMultiplier() {
		double activeDays = ZombieApoc.getInstance().getServerActiveDays();

		if (activeDays <= ZombieConstants.DAY_THRESHOLD_PHASE_1)
			return ZombieConstants.DIFFICULTY_PHASE_1;
		else if (activeDays <= ZombieConstants.DAY_THRESHOLD_PHASE_2)
			return ZombieConstants.DIFFICULTY_PHASE_2;
		else if (activeDays <= ZombieConstants.DAY_THRESHOLD_PHASE_3)
			return ZombieConstants.DIFFICULTY_PHASE_3;
		else if (activeDays <= ZombieConstants.DAY_THRESHOLD_PHASE_4)
			return ZombieConstants.DIFFICULTY_PHASE_4;
		else {
			// Past the phase-4 threshold the multiplier climbs linearly up to a cap: 3 days past
			// the threshold gives DIFFICULTY_PHASE_4 + 3 × DIFFICULTY_INCREMENT.
			double multi = ZombieConstants.DIFFICULTY_PHASE_4
					+ ((activeDays - ZombieConstants.DAY_THRESHOLD_PHASE_4) * ZombieConstants.DIFFICULTY_INCREMENT);
			return Math.min(multi, ZombieConstants.MAX_DIFFICULTY_MULTIPLIER);
		}
	}

	public static boolean shouldSpawn() {
		double activeDays = ZombieApoc.getInstance().getServerActiveDays();

		// Base spawn chance increases slightly with server age
		if (activeDays <= ZombieConstants.DAY_THRESHOLD_PHASE_1)
			return ThreadLocalRandom.current().nextDouble() < ZombieConstants.SPAWN_RATE_PHASE_1; // 40% of normal spawns
		else if (activeDays <= ZombieConstants.DAY_THRESHOLD_PHASE_2)
			return ThreadLocalRandom.current().nextDouble() < ZombieConstants.SPAWN_RATE_PHASE_2; // 70% of normal spawns
		else if (activeDays <= ZombieConstants.DAY_THRESHOLD_PHASE_3)
			return ThreadLocalRandom.current().nextDouble() < ZombieConstants.SPAWN_RATE_PHASE_3; // 90% of normal spawns

		// Past the phase-3 threshold no random draw is made, so every spawn goes ahead.
		return true;
	}

	public static String selectRandomType() {
		ZombieApoc plugin = ZombieApoc.getInstance();
		double activeDays = plugin.getServerActiveDays();
		// Dynamically load types
		Map<String, ZombieTypeData> types = plugin.getZombieTypes();
		// "normal" is returned when there are no types, when none is allowed, or when rounding
		// lets the loop fall through. transformZombie ignores a key that is not in the map.
		if (types == null || types.isEmpty())
			return "normal";

		double totalChance = 0;
		List<ZombieTypeData> allowedTypes = new ArrayList<>();

		// Filter by server age permissions
		for (ZombieTypeData data : types.values()) {
			if (isTypeAllowed(data.getKey(), activeDays)) {
				allowedTypes.add(data);
				totalChance += data.getChance();
			}
		}

		if (allowedTypes.isEmpty())
			return "normal";

		// Determine roll based on filtered chances
		double randomVal = ThreadLocalRandom.current().nextDouble() * totalChance;
		double current = 0;

		for (ZombieTypeData data : allowedTypes) {
			current += data.getChance();
			if (randomVal <= current) {
				return data.getKey();
			}
		}

		return "normal"; // Fallback
	}

	private static boolean isTypeAllowed(String key, double days) {
		if (days <= ZombieConstants.DAY_THRESHOLD_PHASE_1) {
			// Keys are matched case-sensitively here. Phase one is an allow-list of three keys;
			// later phases use deny-lists.
			return key.equals("normal") || key.equals("fast") || key.equals("miner");
		} else if (days <= ZombieConstants.DAY_THRESHOLD_PHASE_2) {
			return !key.equals("tank") && !key.equals("boss") && !key.equals("assassin") && !key.equals("charger")
					&& !key.equals("screamer") && !key.equals("spitter") && !key.equals("stalker")
					&& !key.equals("feign_death");
		} else if (days <= ZombieConstants.DAY_THRESHOLD_PHASE_3) {
			return !key.equals("tank") && !key.equals("boss");
		} else {
			return true; // All allowed after 30 days
		}
	}

	public static void randomizeZombie(Zombie z) {
		ZombieApoc plugin = ZombieApoc.getInstance();
		z.setCanPickupItems(false);
		// Equipment is cleared before the transform, so the custom head that transformZombie may
		// fit is not wiped.
		z.getEquipment().clear();

		String type = selectRandomType();
		transformZombie(z, type);

		z.getPersistentDataContainer().set(plugin.getMutateAgeKey(), PersistentDataType.INTEGER, 0);
		z.getPersistentDataContainer().set(plugin.getMutateKey(), PersistentDataType.INTEGER, 0);
		// Every custom zombie breaks doors, as the spawner of the second part marked them.
		z.getPersistentDataContainer().set(plugin.getBreakerKey(), PersistentDataType.BYTE, (byte) 1);
	}

	public static Zombie spawnCustomZombie(World world, Location loc) {
		Zombie z = (Zombie) world.spawnEntity(loc, EntityType.ZOMBIE);
		randomizeZombie(z);
		return z;
	}

	/**
	 * Can be rerun on a zombie: health is rebuilt from config, old potions and flags are cleared,
	 * and evolveZombie skips a zombie that is already tiered.
	 */
	public static void transformZombie(Entity entity, String type) {
		if (!(entity instanceof Zombie z))
			return;
		ZombieApoc plugin = ZombieApoc.getInstance();

		// Data-driven approach
		ZombieTypeData data = plugin.getZombieTypes().get(type);
		// An unknown type leaves the zombie fully unchanged: it gets no tag, no tracking and no
		// tier.
		if (data == null)
			return; // Invalid type

		z.getPersistentDataContainer().set(plugin.getCustomTypeKey(), PersistentDataType.STRING, type);

		// Set Name
		String name = data.getName();
		if (name != null && !name.isEmpty()) {
			z.setCustomName(ZombieApoc.colorize(name));
			z.setCustomNameVisible(true);
		}

		plugin.addZombie(z); // Track it
		double healthMulti = data.getHealthMulti();
		AttributeInstance healthAttr = z.getAttribute(Attribute.GENERIC_MAX_HEALTH);
		if (healthAttr != null) {
			// With the default config multiplier of 1.5 and a type multiplier of 2.0, max health
			// becomes 3 × BASE_ZOMBIE_HEALTH.
			double base = ZombieConstants.BASE_ZOMBIE_HEALTH * plugin.getZombiesConfig().getDouble("zombies.health-multi", 1.5) * healthMulti;
			healthAttr.setBaseValue(base);
			z.setHealth(base);
		}

		// Reset Potions
		for (PotionEffect effect : z.getActivePotionEffects()) {
			z.removePotionEffect(effect.getType());
		}

		// Apply Potions from Config
		if (data.getSpeedLevel() > 0) {
			z.addPotionEffect(
					new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, data.getSpeedLevel()));
		} else if (data.getSlownessLevel() > 0) {
			z.addPotionEffect(
					new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, data.getSlownessLevel()));
		}

		if (data.getStrengthLevel() > 0) {
			z.addPotionEffect(
					new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, data.getStrengthLevel()));
		}

		// Apply Custom Head if configured
		int cmd = data.getCustomModelData();
		if (cmd != 0) {
			ItemStack head = new ItemStack(Material.CARVED_PUMPKIN);
			ItemMeta meta = head.getItemMeta();
			meta.setCustomModelData(cmd);
			head.setItemMeta(meta);
			z.getEquipment().setHelmet(head);
			z.getEquipment().setHelmetDropChance(0f);
		}

		// Old ability flags are removed first, so a retyped zombie carries at most one. Matching
		// below ignores case.
		PersistentDataContainer pdc = z.getPersistentDataContainer();

		// Clear old keys
		clearTypeKeys(pdc, plugin);

		// Set flags for Ability Logic

		if (type.equalsIgnoreCase("tank")) {
			pdc.set(plugin.getTankKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("fast")) {
			pdc.set(plugin.getFastKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("assassin")) {
			pdc.set(plugin.getAssassinKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("spitter")) {
			pdc.set(plugin.getSpitterKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("explosive")) {
			pdc.set(plugin.getExplosiveKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("poison")) {
			pdc.set(plugin.getPoisonKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("frozen")) {
			pdc.set(plugin.getFrozenKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("blind")) {
			pdc.set(plugin.getBlindKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("miner")) {
			pdc.set(plugin.getMinerKey(), PersistentDataType.BYTE, (byte) 1);
		}

		if (type.equalsIgnoreCase("charger")) {
			pdc.set(plugin.getChargerKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("screamer")) {
			pdc.set(plugin.getScreamerKey(), PersistentDataType.BYTE, (byte) 1);
		}
		if (type.equalsIgnoreCase("stalker")) {
			pdc.set(plugin.getStalkerKey(), PersistentDataType.BYTE, (byte) 1);
			z.setCustomName("§8§oStalker");
			// The invisibility lasts 60 ticks (3 seconds) and shows no particles.
			z.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 60, 0, false, false));

			// Teleport spawn behind nearest player
			Player nearest = null;
			double minDist = Double.MAX_VALUE;
			for (Player p : z.getWorld().getPlayers()) {
				double d = p.getLocation().distanceSquared(z.getLocation());
				// Only players in the zombie's world count, and they are compared by squared
				// distance.
				if (d < ZombieConstants.STALKER_TELEPORT_RANGE_SQ && d < minDist) { // 50 blocks range
					minDist = d;
					nearest = p;
				}
			}
			if (nearest != null) {
				Location playerLoc = nearest.getLocation();
				// Teleport 4 blocks behind player
				Vector dir = playerLoc.getDirection().setY(0).normalize().multiply(-ZombieConstants.STALKER_TELEPORT_DISTANCE);
				Location behind = playerLoc.clone().add(dir);
				// Ensure safe ground
				World targetWorld = nearest.getWorld();
				if (targetWorld != null) {
					int y = targetWorld.getHighestBlockYAt(behind);
					z.teleport(new Location(targetWorld, behind.getX(), y + 1, behind.getZ()));
				}
			}
		}
		if (type.equalsIgnoreCase("crawler")) {
			pdc.set(plugin.getCrawlerKey(), PersistentDataType.BYTE, (byte) 1);
			z.setBaby(true);
		}
		if (type.equalsIgnoreCase("feign_death")) {
			pdc.set(plugin.getFeignDeathKey(), PersistentDataType.BYTE, (byte) 1);
		}

		// --- Evolution & Follow Range ---
		if (plugin.getEvolutionService() != null) {
			// Evolution runs after health is set, so the tier scales the type's health: 30 under
			// MUTATED becomes 45.
			plugin.getEvolutionService().evolveZombie(z);
		}
		ZombieUtils.applyFollowRange(z, plugin);
	}

	/**
	 * Must cover every flag that transformZombie sets, or that flag survives a type change.
	 */
	private static void clearTypeKeys(PersistentDataContainer pdc, ZombieApoc plugin) {
		pdc.remove(plugin.getTankKey());
		pdc.remove(plugin.getFastKey());
		pdc.remove(plugin.getAssassinKey());
		pdc.remove(plugin.getSpitterKey());
		pdc.remove(plugin.getExplosiveKey());
		pdc.remove(plugin.getPoisonKey());
		pdc.remove(plugin.getFrozenKey());
		pdc.remove(plugin.getBlindKey());
		pdc.remove(plugin.getMinerKey());
		pdc.remove(plugin.getChargerKey());
		pdc.remove(plugin.getScreamerKey());
		pdc.remove(plugin.getStalkerKey());
		pdc.remove(plugin.getCrawlerKey());
		pdc.remove(plugin.getFeignDeathKey());
	}

	public static Zombie spawnBossZombie(World world, Location loc) {
		// The custom spawn has already given the boss a type and a tier. The old tier's tag and
		// speed bonus are undone below.
		Zombie boss = spawnCustomZombie(world, loc);
		boss.setCustomName("§c§lZOMBIE BOSS");
		boss.setCustomNameVisible(true);
		boss.getPersistentDataContainer().set(ZombieApoc.getInstance().getBossKey(), PersistentDataType.BYTE, (byte) 1);
		ZombieEvolutionService evo = ZombieApoc.getInstance().getEvolutionService();
		if (evo != null) {
			// Force clear any existing tier to ensure Evolution applies fresh. The old tier's speed
			// bonus comes off with it, so only the new tier's bonus is added below.
			AttributeInstance speedAttr = boss.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
			if (speedAttr != null)
				speedAttr.setBaseValue(speedAttr.getBaseValue() - evo.getZombieTier(boss).getSpeedBonus());
			boss.getPersistentDataContainer().remove(evo.getTierKey());
		}

		// Health is reset before evolving, so the tier scales boss health: ADAPTED gives 150 × 1.2
		// = 180.
		double bossHealth = ZombieApoc.getInstance().getPluginConfig().getDouble("boss.health", 150.0);
		AttributeInstance healthAttr = boss.getAttribute(Attribute.GENERIC_MAX_HEALTH);
		if (healthAttr != null) {
			healthAttr.setBaseValue(bossHealth);
			boss.setHealth(bossHealth);
		}

		if (evo != null) {
			// Re-rolls the tier under the same chunk caps and prefixes the tier onto the boss
			// name. getValue includes attribute modifiers when the boss is healed.
			evo.evolveZombie(boss);
			// Heal to full after evolution buff
			if (healthAttr != null)
				boss.setHealth(healthAttr.getValue());
		}

		// Bukkit orders armor as boots, leggings, chestplate, helmet, so only the chestplate and
		// helmet are set.
		boss.getEquipment().setArmorContents(
				new ItemStack[] { null, null, new ItemStack(Material.DIAMOND_CHESTPLATE),
						new ItemStack(Material.DIAMOND_HELMET) });
		boss.getEquipment().setHelmetDropChance(0f);
		boss.getEquipment().setChestplateDropChance(0f);
		boss.getEquipment().setLeggingsDropChance(0f);
		boss.getEquipment().setBootsDropChance(0f);

		// Apply Custom Model Data if configured
		int bossCMD = ZombieApoc.getInstance().getPluginConfig().getInt("boss.custom-model-data", 0);
		if (bossCMD > 0) {
			ItemStack head = new ItemStack(Material.CARVED_PUMPKIN);
			ItemMeta meta = head.getItemMeta();
			if (meta != null) {
				meta.setCustomModelData(bossCMD);
				meta.setDisplayName("§c§lZOMBIE BOSS");
				head.setItemMeta(meta);
			}
			boss.getEquipment().setHelmet(head);
			boss.getEquipment().setHelmetDropChance(0f);
		}

		world.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 1f, 0.8f);
		return boss;
	}

}
