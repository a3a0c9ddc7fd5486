/*
 * Tests the public API other plugins call, plus the update check at enable, on the test server
 * that ServerTestBase provides. The first test reads and changes infection, blood moon, bleeding
 * and spawned zombies through ZombieApocAPI. It checks each change against the plugin's own state.
 * The second test serves a version file from a local HTTP server, restarts the plugin pointed at
 * it, and checks the log and join messages. It then points the checker at a closed port and checks
 * that the failure is logged exactly once.
 */
package vn.synozo.zombieapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import vn.synozo.zombieapoc.api.ZombieApocAPI;

/**
 * The API other plugins call, and the update check at enable.
 */
class ApiTest extends ServerTestBase {

    @Test
    void apiReadsAndChangesThePluginsState() {
        ZombieApocAPI api = ZombieApocAPI.getInstance();
        Player p = join("Alice");
        assertFalse(api.isInfected(p));
        // The assertions pin two rules. Points are clamped to 0..100, so 150 reads back as 100 and
        // -5 as 0. 45 points already counts as infected at level 2, and 100 points gives level 5.
        api.setInfectionPoints(p, 45);
        assertTrue(api.isInfected(p));
        assertEquals(2, api.getInfectionLevel(p));
        api.setInfectionPoints(p, 150);
        assertEquals(100, api.getInfectionPoints(p));
        assertEquals(5, api.getInfectionLevel(p));
        api.setInfectionPoints(p, -5);
        assertEquals(0, api.getInfectionPoints(p));
        // Starting from 0 points, infectPlayer with 600 must leave exactly 10 points, so the
        // argument is not stored as the point count.
        api.infectPlayer(p, 600);
        assertEquals(10, api.getInfectionPoints(p));
        // The separate incubation key is set by hand so that curePlayer is shown to clear it as
        // well as the points.
        p.getPersistentDataContainer().set(plugin.getInfectKey(), PersistentDataType.INTEGER, 100);
        api.curePlayer(p);
        assertFalse(api.isInfected(p));
        assertFalse(p.getPersistentDataContainer().has(plugin.getInfectKey(), PersistentDataType.INTEGER));
        assertFalse(api.isBloodMoon(world));
        run("zapoc bloodmoon start");
        assertTrue(api.isBloodMoon(world));
        // These multiplier and threat values are the ones expected on the freshly started test
        // server.
        assertEquals(0.8, api.getDifficultyMultiplier(), 1e-9);
        assertEquals(1.5, api.getThreatLevel(), 1e-9);
        assertEquals(100.0, api.getSanity(p), 1e-9);
        assertFalse(api.isBleeding(p));
        p.getPersistentDataContainer().set(plugin.getBleedingKey(), PersistentDataType.INTEGER, 1);
        assertTrue(api.isBleeding(p));
        assertFalse(api.isInSafeZone(p.getLocation()));
        // spawnZombie must tag the requested type, add the zombie to the plugin's tracked set, and
        // report the same tier the evolution service gives.
        Zombie z = api.spawnZombie(world, new Location(world, 5, 65, 5), "tank");
        assertEquals("tank", z.getPersistentDataContainer().get(plugin.getCustomTypeKey(), PersistentDataType.STRING));
        assertTrue(plugin.getTrackedZombies().contains(z));
        assertEquals(plugin.getEvolutionService().getZombieTier(z), api.getZombieTier(z));
    }

    @Test
    void updateCheckLogsAndTellsAdminsOrWarnsOnce() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back through getAddress
        // when the URL is written.
        HttpServer release = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        release.createContext("/version.txt", exchange -> {
            // The trailing newline checks that the fetched version is trimmed. The log line must
            // read "1.2.0 (running", not "1.2.0" followed by a line break.
            byte[] body = "1.2.0\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        release.start();
        try {
            write("config.yml", "update-checker.url", "http://127.0.0.1:" + release.getAddress().getPort() + "/version.txt");
            // The URL is written before the restart so the check made at enable uses it; the tick
            // lets scheduled work run before the log is read.
            server.shutdown();
            start();
            run("tick");
            assertTrue(output().contains("A new version is available: 1.2.0 (running 1.0.0)"));
            // Alice is made an operator, then quits and rejoins so the join-time notice reaches
            // her. Bob is not an operator and must get nothing mentioning the new version.
            join("Alice").setOp(true);
            run("quit Alice");
            Player admin = join("Alice");
            assertTrue(last(admin).contains("1.2.0"));
            Player bob = join("Bob");
            assertFalse(bob.received.stream().anyMatch(m -> m.contains("1.2.0")));
        } finally {
            release.stop(0);
        }
        // Nothing listens on port 1 of the loopback address, so the check fails. Splitting the log
        // on the warning and subtracting one counts its occurrences: one warning gives two pieces,
        // so 1.
        write("config.yml", "update-checker.url", "http://127.0.0.1:1/version.txt");
        server.shutdown();
        start();
        run("tick 40");
        assertEquals(1, output().split("Could not check for updates at http://127.0.0.1:1/").length - 1);
    }
}
