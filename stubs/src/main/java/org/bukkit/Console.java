// Stand-in for the server's console start: loads a plugin jar, enables it, reads console lines until stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.entity.EntityType;

public class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: java -jar server-stub.jar <plugin jar>");
            return;
        }
        Server server = new Server(new File("."));
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        server.load(loader);
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank()) continue;
            try {
                console.execute(line.trim());
            } catch (RuntimeException e) {
                System.out.println("[Console] " + e);
            }
        }
        server.shutdown();
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    private Location at(String[] w, int i) {
        return new Location(server.getWorlds().get(0), Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]));
    }

    /** A player by name or any entity by its id. */
    private Entity entity(String ref) {
        Player p = server.getPlayer(ref);
        if (p != null) return p;
        for (Entity e : server.getWorlds().get(0).getEntities()) {
            if (String.valueOf(e.getEntityId()).equals(ref)) return e;
        }
        throw new IllegalArgumentException("No entity " + ref);
    }

    private static void print(String text) {
        System.out.println("[Console] " + text);
    }

    /** One console line: a verb of the stand-in, or else a server command such as "zapoc status". */
    public void execute(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "op" -> player(w[1]).setOp(true);
            case "as" -> server.dispatch(player(w[1]), line.substring(line.indexOf(w[1]) + w[1].length()).trim());
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "time" -> server.getWorlds().get(0).setTime(Long.parseLong(w[1]));
            case "slot" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "use" -> interact(player(w[1]), null);
            case "click" -> interact(player(w[1]), at(w, 2).getBlock());
            case "place" -> place(player(w[1]), at(w, 2).getBlock());
            case "break" -> {
                Block b = at(w, 2).getBlock();
                BlockBreakEvent event = new BlockBreakEvent(b, player(w[1]));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) b.breakNaturally();
            }
            case "sneak" -> player(w[1]).setSneaking(w[2].equals("on"));
            case "sprint" -> player(w[1]).setSprinting(w[2].equals("on"));
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                player(w[1]).getInventory().addItem(item.clone());
                print("gave " + item + " to " + w[1]);
            }
            case "craft" -> craft(player(w[1]), java.util.Arrays.copyOfRange(w, 2, w.length));
            case "bars" -> {
                for (BossBar bar : player(w[1]).bossBars) {
                    if (bar.isVisible()) print("bar '" + ChatColor.stripColor(bar.getTitle()) + "' " + bar.getColor() + " " + bar.getProgress());
                }
            }
            case "tab" -> print(String.valueOf(server.getPluginCommand(w[2]).tabComplete(player(w[1]),
                    w.length > 3 ? java.util.Arrays.copyOfRange(w, 3, w.length) : new String[] {""})));
            case "tp" -> server.teleport(player(w[1]), at(w, 2));
            // Entities spawned this way carry reason NATURAL, so ZombieBehaviorService's spawn
            // control treats them as natural spawns, whereas the server's own summon command
            // reports COMMAND.
            case "spawn" -> print("spawned " + server.getWorlds().get(0).spawn(at(w, 2), EntityType.valueOf(w[1].toUpperCase()),
                    CreatureSpawnEvent.SpawnReason.NATURAL).getEntityId());
            case "hit" -> ((LivingEntity) entity(w[2])).damage(w.length > 3 ? Double.parseDouble(w[3]) : 2, entity(w[1]));
            case "interact" -> server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player(w[1]), entity(w[2])));
            case "clickslot" -> clickSlot(player(w[1]), Integer.parseInt(w[2]));
            case "inv" -> inventory(player(w[1]));
            case "entities" -> entities();
            case "blocks" -> blocks(at(w, 1), Integer.parseInt(w[4]));
            case "chest" -> {
                Inventory inv = at(w, 1).getBlock().getState() instanceof Container c ? c.getInventory() : null;
                print(inv == null ? "no container" : contents(inv));
            }
            case "recipes" -> server.getRecipes().forEach((key, recipe) -> print(key + " -> " + recipe.getResult()));
            default -> {
                if (!server.dispatch(server.console, line)) print("Unknown command: " + w[0]);
            }
        }
    }

    /**
     * Fills the crafting grid, row by row, with one item from each named slot or the first stack of each named
     * material in the player's inventory ("-" leaves a cell empty); a matching recipe's result, once
     * PrepareItemCraftEvent has run, takes one of each ingredient and goes into the inventory.
     */
    private void craft(Player p, String[] cells) {
        PlayerInventory inv = p.getInventory();
        ItemStack[] grid = new ItemStack[9];
        int[] used = new int[inv.getSize()];
        for (int i = 0; i < Math.min(cells.length, 9); i++) {
            if (cells[i].equals("-")) continue;
            int slot = cells[i].matches("\\d+") ? Integer.parseInt(cells[i]) : -1;
            for (int s = 0; s < inv.getSize() && slot < 0; s++) {
                ItemStack here = inv.getItem(s);
                if (here != null && here.getType().name().equalsIgnoreCase(cells[i]) && here.getAmount() > used[s]) slot = s;
            }
            if (slot < 0 || inv.getItem(slot) == null || inv.getItem(slot).getAmount() <= used[slot]) {
                print("no " + cells[i] + " left in " + p.getName() + "'s inventory");
                return;
            }
            used[slot]++;
            grid[i] = inv.getItem(slot).clone();
            grid[i].setAmount(1);
        }
        Recipe recipe = server.getRecipes().values().stream().filter(r -> r.matches(grid)).findFirst().orElse(null);
        CraftingInventory table = new CraftingInventory(grid, recipe == null ? null : recipe.getResult());
        server.getPluginManager().callEvent(new PrepareItemCraftEvent(table, recipe));
        if (table.getResult() == null) {
            print("nothing crafted");
            return;
        }
        for (int s = 0; s < used.length; s++) {
            if (used[s] > 0) inv.getItem(s).setAmount(inv.getItem(s).getAmount() - used[s]);
        }
        inv.addItem(table.getResult());
        print("crafted " + table.getResult());
    }

    private void interact(Player p, Block clicked) {
        ItemStack item = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        server.getPluginManager().callEvent(new PlayerInteractEvent(p, clicked == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, item, clicked));
    }

    /** Places the held item as a block; one is used unless the event is cancelled. */
    private void place(Player p, Block b) {
        ItemStack item = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        if (item == null || !item.getType().isSolid()) {
            print("nothing placeable in hand");
            return;
        }
        Material before = b.getType();
        b.setType(item.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(b, item.clone(), p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) b.setType(before);
        else item.setAmount(item.getAmount() - 1);
    }

    /** Clicks a slot of the open inventory (else the player's own); an uncancelled click takes the stack. */
    private void clickSlot(Player p, int slot) {
        Inventory inv = p.getOpenInventory() != null ? p.getOpenInventory() : p.getInventory();
        InventoryClickEvent event = new InventoryClickEvent(p, inv, slot, inv.getItem(slot));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && inv != p.getInventory() && event.getCurrentItem() != null) {
            p.getInventory().addItem(event.getCurrentItem());
            inv.setItem(slot, null);
        } else if (!event.isCancelled() && event.getCurrentItem() != null) {
            inv.setItem(slot, event.getCurrentItem());
        }
    }

    private static String contents(Inventory inv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) sb.append(i).append(": ").append(inv.getItem(i)).append("; ");
        }
        return sb.toString();
    }

    private void inventory(Player p) {
        print(contents(p.getInventory()) + "armour: " + java.util.Arrays.toString(p.getInventory().getArmorContents())
                + " open: " + (p.getOpenInventory() == null ? "none" : contents(p.getOpenInventory())));
    }

    private void entities() {
        for (Entity e : server.getWorlds().get(0).getEntities()) {
            StringBuilder sb = new StringBuilder(e.getEntityId() + " " + e.getType() + " '" + ChatColor.stripColor(e.getCustomName()) + "'");
            if (e instanceof LivingEntity l) sb.append(" hp=").append(Math.round(l.getHealth() * 10) / 10.0);
            sb.append(" at ").append(e.getLocation());
            if (e instanceof Mob m && m.getTarget() != null) sb.append(" target=").append(m.getTarget().getEntityId());
            sb.append(" data=").append(e.getPersistentDataContainer());
            if (e instanceof LivingEntity l) {
                sb.append(" effects=").append(l.getActivePotionEffects()).append(" armour=").append(java.util.Arrays.toString(l.getEquipment().getArmorContents()))
                        .append(" hand=").append(l instanceof Player p ? p.getInventory().getItemInMainHand() : l.getEquipment().getItemInMainHand());
            }
            print(sb.toString());
        }
    }

    private void blocks(Location c, int r) {
        Map<Material, Integer> counts = new TreeMap<>();
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            counts.merge(c.getWorld().getBlockAt(c.getBlockX() + x, c.getBlockY() + y, c.getBlockZ() + z).getType(), 1, Integer::sum);
        }
        print(counts.toString());
    }
}
