/*
 * Gives each test a fresh server in a JUnit temporary folder, with the plugin loaded, a console
 * that takes command lines, and the server's first world. start mirrors System.out into a buffer
 * for output(), clears the API's static instance and seeds config.yml only when none exists; stop
 * shuts the server down and restores System.out. The YAML helpers edit files in the data folder:
 * set reloads the plugin afterwards, write leaves the reload to the caller.
 */
package vn.synozo.zombieapoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import vn.synozo.zombieapoc.api.ZombieApocAPI;

/**
 * Starts the stand-in server in a temporary folder and enables the plugin as its own onEnable joins
 * it. Structures are set never to appear by chance, so joining adds no zombies.
 */
abstract class ServerTestBase {
    @TempDir
    Path dir;
    Server server;
    ZombieApoc plugin;
    Console console;
    World world;
    File data;
    private final PrintStream realOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        // Every print reaches both the real console and the buffer; the buffer is a final field,
        // so a restart keeps everything printed before it.
        System.setOut(new PrintStream(new TeeStream(realOut, out), true, StandardCharsets.UTF_8));
        // The static instance field is set to null by reflection before loading, so a value from
        // an earlier start in the same JVM does not remain in it.
        var api = ZombieApocAPI.class.getDeclaredField("instance");
        api.setAccessible(true);
        api.set(null, null);
        data = dir.resolve("plugins/ZombieApoc").toFile();
        data.mkdirs();
        File config = new File(data, "config.yml");
        // Seeded only when absent, so a restart keeps edits made earlier through set or write;
        // each "chance: 0." followed by digits becomes "chance: 0".
        if (!config.exists()) try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("chance: 0\\.\\d+", "chance: 0");
            Files.writeString(config.toPath(), text);
        }
        server = new Server(dir.toFile());
        plugin = (ZombieApoc) server.load(getClass().getClassLoader());
        console = new Console(server);
        world = server.getWorlds().get(0);
    }

    @AfterEach
    void stop() {
        server.shutdown();
        System.setOut(realOut);
    }

    /** Everything printed since the server started: logs, broadcasts, what players were told. */
    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    void run(String line) {
        console.execute(line);
    }

    Player join(String name) {
        run("join " + name);
        return server.getPlayer(name);
    }

    Player admin(String name) {
        Player p = join(name);
        p.setOp(true);
        return p;
    }

    /** Changes one setting in a file of the data folder, then reloads the plugin. */
    void set(String file, String path, Object value) throws Exception {
        write(file, path, value);
        run("zapoc reload");
    }

    void write(String file, String path, Object value) throws Exception {
        File f = new File(data, file);
        YamlConfiguration c = YamlConfiguration.loadConfiguration(f);
        c.set(path, value);
        c.save(f);
    }

    /** Stops the server and starts it again on the same data folder, after the given days of play. */
    void restartAfterDays(double days) throws Exception {
        server.shutdown();
        // Seconds are days times 1200, so 10 days writes 12000; start then finds config.yml
        // present and keeps it.
        write("data.yml", "server-active-seconds", (long) (days * 1200));
        start();
    }

    String last(Player p) {
        // received is the player's list of chat lines; an empty list gives an empty string.
        return p.received.isEmpty() ? "" : p.received.get(p.received.size() - 1);
    }

    List<Zombie> zombies() {
        // Builds a new list on each call, so spawns that happen later do not change a list already
        // taken.
        return world.getEntitiesByClass(Zombie.class).stream().collect(Collectors.toList());
    }

    /**
     * Writes each byte to both streams, a before b; the array override forwards whole ranges
     * rather than looping byte by byte.
     */
    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a, b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }
    }
}
