package vn.synozo.zombieapoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Compares the plugin's version with the latest one published at update-checker.url, and tells
 * admins who join when a newer one exists.
 */
public class UpdateChecker implements Listener {

    private final ZombieApoc plugin;
    /**
     * Null until a check found a version newer than the running one.
     */
    private volatile String newerVersion;

    public UpdateChecker(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetches off the main thread. An unreachable address logs one warning and nothing else.
     */
    public void check() {
        String url = plugin.getPluginConfig().getString("update-checker.url", "");
        if (url.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String latest = fetch(url);
                String current = plugin.getDescription().getVersion();
                if (isNewer(latest, current)) {
                    newerVersion = latest;
                    plugin.getLogger().info("A new version is available: " + latest + " (running " + current + ")");
                }
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().warning("Could not check for updates at " + url + ": " + e.getMessage());
            }
        });
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            if (line == null || line.isBlank()) throw new IOException("empty answer");
            return line.trim();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Compares dotted numbers part by part: 1.10 is newer than 1.9, and a missing part counts as 0.
     */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i), y = part(b, i);
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * The leading digits of one part, so "0-SNAPSHOT" reads as 0.
     */
    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        if (newerVersion != null && p.hasPermission("zapoc.admin")) {
            p.sendMessage(plugin.getMessage("prefix") + plugin.getMessage("update-available")
                    .replace("%version%", newerVersion)
                    .replace("%current%", plugin.getDescription().getVersion()));
        }
    }
}
