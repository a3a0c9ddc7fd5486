package vn.synozo.zombieapoc.api;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.ZombieSpawnService;
import vn.synozo.zombieapoc.ZombieTier;

/**
 * Public API cho các plugin bên ngoài tương tác với ZombieApoc.
 * <p>
 * Lấy instance qua {@link #getInstance()} sau khi ZombieApoc đã được enable.
 * <p>
 * Ví dụ sử dụng trong plugin khác:
 * <pre>{@code
 * ZombieApocAPI api = ZombieApocAPI.getInstance();
 * if (api.isInfected(player)) {
 *     api.curePlayer(player);
 * }
 * }</pre>
 */
public class ZombieApocAPI {

    /**
     * Set once by init and then kept for the rest of the process.
     */
    private static ZombieApocAPI instance;
    private final ZombieApoc plugin;

    private ZombieApocAPI(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    /**
     * Khởi tạo API (chỉ lần đầu tiên được gọi).
     */
    public static void init(ZombieApoc plugin) {
        // Only the first call takes effect. Later calls, even with a different plugin, are
        // ignored.
        if (instance == null) instance = new ZombieApocAPI(plugin);
    }

    /**
     * Lấy instance của API.
     *
     * @return ZombieApocAPI instance
     * @throws IllegalStateException nếu ZombieApoc chưa được enable
     */
    public static ZombieApocAPI getInstance() {
        // Any call made before init fails here rather than returning null.
        if (instance == null) {
            throw new IllegalStateException("ZombieApocAPI is not initialized! Is ZombieApoc enabled?");
        }
        return instance;
    }

    // ── Infection ───────────────────────────────────────────────

    /**
     * Kiểm tra người chơi có đang bị nhiễm virus hay không.
     */
    public boolean isInfected(Player player) {
        int points = player.getPersistentDataContainer().getOrDefault(
                plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 0);
        // Any positive point count counts as infected, even one that maps to level 0.
        return points > 0;
    }

    /**
     * Lấy mức độ nhiễm bệnh của người chơi.
     *
     * @return 0 (khỏe mạnh) đến 5 (nặng nhất)
     */
    public int getInfectionLevel(Player player) {
        int points = player.getPersistentDataContainer().getOrDefault(
                plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 0);

        // Each level covers 20 points. For example, 45 points gives level 2 and 100 points gives
        // level 5.
        if (points >= 100) return 5;
        if (points >= 80) return 4;
        if (points >= 60) return 3;
        if (points >= 40) return 2;
        if (points >= 20) return 1;
        return 0;
    }

    /**
     * Lấy số điểm nhiễm bệnh chi tiết.
     *
     * @return số điểm nhiễm bệnh
     */
    public int getInfectionPoints(Player player) {
        return player.getPersistentDataContainer().getOrDefault(
                plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 0);
    }

    /**
     * Đặt trực tiếp điểm nhiễm bệnh cho người chơi.
     *
     * @param points số điểm (sẽ bị giới hạn 0-100)
     */
    public void setInfectionPoints(Player player, int points) {
        // Points are clamped to 0–100, so 150 is stored as 100 and -5 as 0.
        int clamped = Math.max(0, Math.min(100, points));
        player.getPersistentDataContainer().set(
                plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, clamped);
    }

    /**
     * Áp dụng nhiễm bệnh cho người chơi.
     *
     * @param player       người chơi
     * @param durationTicks thời gian nhiễm bệnh (tick — không còn ý nghĩa, dùng điểm nhiễm bệnh thay thế)
     */
    @Deprecated
    public void infectPlayer(Player player, int durationTicks) {
        // This overwrites rather than adds: the player's current points become exactly 10, and
        // durationTicks is ignored.
        setInfectionPoints(player, 10); // Đặt điểm nhiễm bệnh thành 10
    }


    /**
     * Chữa lành nhiễm bệnh cho người chơi.
     *
     * @param player người chơi
     */
    public void curePlayer(Player player) {
        // Setting points to 0 makes isInfected false. The separate infect key is also removed if
        // present.
        player.getPersistentDataContainer().set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 0);
        if (player.getPersistentDataContainer().has(plugin.getInfectKey(), PersistentDataType.INTEGER)) {
            player.getPersistentDataContainer().remove(plugin.getInfectKey());
        }
    }

    // ── World ───────────────────────────────────────────────────

    /**
     * Kiểm tra thế giới hiện tại có đang trong trạng thái Blood Moon hay không.
     *
     * @param world thế giới cần kiểm tra
     * @return {@code true} nếu đang là đêm Blood Moon
     */
    public boolean isBloodMoon(World world) {
        return plugin.isBloodMoon(world);
    }

    /**
     * Lấy hệ số độ khó hiện tại (Difficulty Scaler).
     *
     * @return hệ số độ khó
     */
    public double getDifficultyMultiplier() {
        return ZombieSpawnService.getDifficultyMultiplier();
    }

    /**
     * Lấy mức độ nguy hiểm hiện tại của thế giới (Threat Level).
     *
     * @return Chỉ số đe doạ hiện tại
     */
    public double getThreatLevel() {
        return plugin.getEvolutionService().getThreatLevel();
    }

    /**
     * Trả về ZombieTier của zombie.
     *
     * @param zombie thực thể zombie
     * @return ZombieTier hoặc null
     */
    public ZombieTier getZombieTier(Zombie zombie) {
        return plugin.getEvolutionService().getZombieTier(zombie);
    }

    /**
     * Kiểm tra vị trí đang đứng có nằm trong vùng an toàn (bán kính trại lửa) hay không.
     *
     * @param location vị trí cần kiểm tra
     * @return {@code true} nếu an toàn
     */
    public boolean isInSafeZone(Location location) {
        // Returns false while the campfire manager has not been created.
        return plugin.getCampfireManager() != null
                && plugin.getCampfireManager().isInsideSafeZone(location);
    }

    // ── Player stats ────────────────────────────────────────────

    /**
     * Lấy tinh thần của người chơi.
     *
     * @param player người chơi
     * @return mức tinh thần
     */
    public double getSanity(Player player) {
        return plugin.getSanity(player);
    }

    /**
     * Kiểm tra người chơi có đang chảy máu không.
     *
     * @param player người chơi
     * @return {@code true} nếu đang chảy máu
     */
    public boolean isBleeding(Player player) {
        // Only the presence of the key matters; its stored value is never read.
        return player.getPersistentDataContainer().has(
                plugin.getBleedingKey(), PersistentDataType.INTEGER);
    }

    // ── Zombies ──────────────────────────────────────────────────

    /**
     * Triệu hồi một zombie tại vị trí chỉ định với loại cụ thể.
     *
     * @param world thế giới
     * @param loc   vị trí xuất hiện
     * @param type  tên loại zombie
     * @return entity Zombie vừa tạo
     */
    public Zombie spawnZombie(World world, Location loc, String type) {
        // The cast relies on spawnEntity returning a Zombie for EntityType.ZOMBIE.
        Zombie z = (Zombie) world.spawnEntity(loc, EntityType.ZOMBIE);
        z.setCanPickupItems(false);
        // Clearing before transformZombie means only the equipment that the transform adds
        // remains. Pickup is disabled so the zombie keeps that gear.
        z.getEquipment().clear();
        ZombieSpawnService.transformZombie(z, type);
        // Both mutation counters start at 0 for every zombie spawned through the API.
        z.getPersistentDataContainer().set(plugin.getMutateAgeKey(),
                PersistentDataType.INTEGER, 0);
        z.getPersistentDataContainer().set(plugin.getMutateKey(),
                PersistentDataType.INTEGER, 0);
        return z;
    }
}
