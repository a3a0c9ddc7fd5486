/*
 * Builds and drives a six-row chest menu that serves as the plugin's in-game survival guide. A
 * right-click with a written book whose plain display name mentions the guide or zombies opens it
 * on the introduction page. Each page is built from scratch: a glass-pane frame, a bottom
 * navigation row and page-specific info items. Navigation items carry their target page name in
 * persistent data, so a click only has to read that tag back and rebuild the menu for that page.
 * Guide menus are recognised by their custom holder type, and every click inside one is cancelled
 * so items cannot be taken.
 */
package vn.synozo.zombieapoc.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;

/**
 * Zombie Survival Guide Listener - Complete GUI guide system
 * Right-click the book to open an interactive survival guide
 */
public class SurvivalGuideListener implements Listener {

    /**
     * Plugin instance used to create the namespaced key and as the owner of the next-tick tasks.
     */
    private final ZombieApoc plugin;
    /**
     * Key for the string tag on navigation items that names the page they lead to; being
     * namespaced to this plugin, it does not collide with tags from other plugins.
     */
    private final NamespacedKey PAGE_KEY;

    /**
     * Six rows of nine slots; the frame, navigation and content slot numbers below all assume this
     * 9-column, 6-row layout.
     */
    private static final int GUI_SIZE = 54;

    /**
     * The key is built once here, so the tag written in createNavItem and the one read in
     * onInventoryClick always use the same name.
     */
    public SurvivalGuideListener(ZombieApoc plugin) {
        this.plugin = plugin;
        this.PAGE_KEY = new NamespacedKey(plugin, "guide_page");
    }

    /**
     * Handles clicks in an open guide: cancels them all, then closes the menu for the barrier or
     * switches page for a tagged navigation item; any other item does nothing.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The cast to Player later in this method relies on this check.
        if (!(event.getWhoClicked() instanceof Player)) return;

        // getInventory is the top inventory of the view, so clicks in the player's own inventory
        // are also cancelled while a guide is open.
        Inventory inv = event.getInventory();
        if (!isSurvivalGuideGUI(inv)) return;

        // Cancelling before the empty-slot and tag checks means even clicks on blank or frame
        // slots cannot move items.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        // An empty slot yields null or AIR; there is nothing to act on.
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // Close button
        if (event.getRawSlot() == 45 && clicked.getType() == Material.BARRIER) {
            // Deferred to the next tick because Bukkit discourages closing an inventory inside its
            // own click event. Raw slot 45 is in the top menu, so a barrier in the player's own
            // inventory, whose raw slots start at 54, never matches.
            Bukkit.getScheduler().runTask(plugin, () -> event.getWhoClicked().closeInventory());
            return;
        }

        // Items without meta cannot carry the page tag.
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only navigation items carry this tag; frame panes, info items and the close button
        // return null and are ignored.
        String pageStr = pdc.get(PAGE_KEY, PersistentDataType.STRING);
        if (pageStr != null) {
            GuidePage page;
            try {
                // The stored string is the enum constant's name(), so valueOf turns it back into
                // the same page; an unknown name throws and the click is dropped.
                page = GuidePage.valueOf(pageStr);
            } catch (IllegalArgumentException e) {
                return;
            }
            // Each page change builds and opens a fresh inventory rather than redrawing the
            // current one. Like the close, it runs on the next tick, outside the click event.
            Bukkit.getScheduler().runTask(plugin, () -> openGuideGUI((Player) event.getWhoClicked(), page));
        }
    }

    /**
     * Opens the guide when a player right-clicks with a suitably named written book, in the air or
     * on a block.
     */
    @EventHandler
    public void onBookUse(PlayerInteractEvent event) {
        // Left clicks and physical actions such as pressure plates are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR &&
            event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        // Only written books qualify; a writable book or other item with the same name does not
        // open the guide.
        if (item == null || item.getType() != Material.WRITTEN_BOOK) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        Component displayName = meta.displayName();
        // An unnamed book has no display name to test.
        if (displayName == null) return;

        // The component is flattened to plain text so colours and formatting do not affect the
        // match. The test is case-insensitive and substring-based: a book named "My Zombie Notes"
        // opens the guide because it contains "zombie".
        String nameStr = PlainTextComponentSerializer.plainText().serialize(displayName);
        if (nameStr.toLowerCase().contains("survival guide") ||
            nameStr.toLowerCase().contains("zombie")) {
            // Cancelling stops the normal interaction with the book; the guide menu opens in its
            // place.
            event.setCancelled(true);
            openGuideGUI(event.getPlayer(), GuidePage.INTRO);
        }
    }

    /**
     * Builds a complete guide menu for one page and opens it for the player, replacing whatever
     * inventory view the player had open.
     */
    public void openGuideGUI(Player player, GuidePage page) {
        // The holder has to exist before the inventory because createInventory takes it;
        // setInventory then links the two so getInventory can return this menu.
        SurvivalGuideHolder holder = new SurvivalGuideHolder(player.getUniqueId(), page);
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE,
            Component.text("Zombie Survival Guide", NamedTextColor.DARK_RED).decoration(TextDecoration.BOLD, true));
        holder.setInventory(gui);

        // Order matters: the frame fills the whole bottom row, then the navigation and close items
        // overwrite slots 45 to 52, leaving only slot 53 as a pane.
        fillBorder(gui);
        fillNavigation(gui, page);
        fillContent(gui, page);

        player.openInventory(gui);
    }

    /**
     * Marks the outer ring of the 6x9 grid with unnamed black panes. The same ItemStack is placed
     * in every frame slot.
     */
    private void fillBorder(Inventory gui) {
        ItemStack border = createItem(Material.BLACK_STAINED_GLASS_PANE, " ", NamedTextColor.DARK_GRAY, null);
        for (int i = 0; i < GUI_SIZE; i++) {
            // A slot is on the frame if it is in the top row (0-8), the bottom row (45-53) or the
            // first or last column. For example slot 17 gives 17 % 9 = 8, a frame slot, while slot
            // 10 gives 1 and stays free for content.
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                gui.setItem(i, border);
            }
        }
    }

    /**
     * Puts one item per page in the bottom row plus the close button; the current page's item is
     * green and glows, the others are grey.
     */
    private void fillNavigation(Inventory gui, GuidePage current) {
        // These four arrays are parallel and indexed together: entry i of each gives the slot,
        // target page, icon and label of one button, so they must stay the same length and in the
        // same order.
        int[] navSlots = {46, 47, 48, 49, 50, 51, 52};
        GuidePage[] pages = {GuidePage.INTRO, GuidePage.INFECTION, GuidePage.SANITY, GuidePage.TURRET, GuidePage.CAMPFIRE, GuidePage.RECIPE, GuidePage.COMBATGUN};
        Material[] icons = {Material.BOOK, Material.POTION, Material.FERMENTED_SPIDER_EYE, Material.DISPENSER, Material.CAMPFIRE, Material.CRAFTING_TABLE, Material.DIAMOND_SWORD};
        String[] names = {"Introduction", "Infection", "Sanity", "Turrets", "Campfires", "Recipes", "CombatGunSSS"};

        // The loop length comes from pages, so a page added there without a matching slot, icon
        // and name would run past the end of the shorter arrays.
        for (int i = 0; i < pages.length; i++) {
            boolean active = pages[i] == current;
            NamedTextColor color = active ? NamedTextColor.GREEN : NamedTextColor.GRAY;
            gui.setItem(navSlots[i], createNavItem(icons[i], names[i], color, pages[i], active));
        }

        // Slot 45 must match the raw-slot check in onInventoryClick, and the barrier must keep no
        // page tag so it is handled as the close button.
        gui.setItem(45, createItem(Material.BARRIER, "Close", NamedTextColor.RED, null));
    }

    /**
     * Fills the interior for the chosen page. Every slot used below lies inside the frame, in the
     * 7x4 area listed by contentSlots, so no frame or navigation item is overwritten.
     */
    private void fillContent(Inventory gui, GuidePage page) {
        int[] contentSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int slotIdx = 0;

        // Each case places fixed items at chosen slots; most pages centre a heading item on slot
        // 13 with details around it. Slots left unused show as empty.
        switch (page) {
            case INTRO:
                gui.setItem(13, createItem(Material.BOOK, "Zombie Survival Guide", NamedTextColor.DARK_RED, 
                    List.of("The world has fallen.", "The dead are rising.", "You are one of the few survivors left.", "", "Survive. Adapt. Fight.", "", "Click categories below to learn more.")));
                gui.setItem(20, createItem(Material.TORCH, "Quick Tips", NamedTextColor.YELLOW,
                    List.of("• Stay in the light", "• Watch your sanity", "• Don't get bitten", "• Build safe zones", "• Craft Antivirus quickly")));
                gui.setItem(24, createItem(Material.REDSTONE_BLOCK, "Blood Moon", NamedTextColor.DARK_RED,
                    List.of("Every 7 nights, blood moon", "may occur (5% chance).", "", "Zombies become stronger", "and spawn more frequently.", "", "Stay in your safe zone!")));
                break;

            case INFECTION:
                gui.setItem(13, createItem(Material.POTION, "Infection System", NamedTextColor.DARK_RED,
                    List.of("Zombies can infect you on hit.", "Infection has 5 levels (0-100 points).", "", "Level 1 (20+): Blindness flashes", "Level 2 (40+): Whispers, sculk sounds", "Level 3 (60+): Villagers refuse trade", "Level 4 (80+): Zombies ignore you", "Level 5 (100): Strength + Nausea")));
                gui.setItem(21, createItem(Material.GOLDEN_APPLE, "Antivirus", NamedTextColor.GOLD,
                    List.of("Cures infection instantly.", "", "Recipe:", "• Golden Apple", "• Potion", "• Fermented Spider Eye", "", "Found in supply drops too!")));
                gui.setItem(23, createItem(Material.PAPER, "Natural Decay", NamedTextColor.GREEN,
                    List.of("Infection decays naturally!", "", "~1 point per 30 seconds", "when HP > 50%", "", "3x faster in Campfire zones")));
                break;

            case SANITY:
                gui.setItem(13, createItem(Material.FERMENTED_SPIDER_EYE, "Sanity System", NamedTextColor.DARK_PURPLE,
                    List.of("Your mental health (0-100).", "Shown as boss bar (green→red).", "", "< 50: Whispers from dark", "< 40: Phantom footsteps", "< 30: Hallucination zombies", "", "Recover: Light, safe zones")));
                gui.setItem(21, createItem(Material.CAMPFIRE, "Recovery", NamedTextColor.GREEN,
                    List.of("Ways to recover sanity:", "", "• Stay near light sources", "• Stand in safe zones", "• Be near other players", "• Avoid darkness", "• Kill zombies")));
                gui.setItem(23, createItem(Material.GHAST_TEAR, "Hallucinations", NamedTextColor.RED,
                    List.of("At < 30 sanity:", "", "• Fake zombies appear", "• They deal fake damage", "• Only YOU can see them", "• They cannot kill you", "", "Find light quickly!")));
                break;

            case TURRET:
                gui.setItem(13, createItem(Material.DISPENSER, "Sentry Turrets", NamedTextColor.GOLD,
                    List.of("Auto-firing defense towers.", "", "Range: 12 blocks", "Damage: 3 per shot", "Fire rate: 1/sec", "Max ammo: 256", "", "Persists across restarts!")));
                gui.setItem(21, createItem(Material.CRAFTING_TABLE, "Recipe", NamedTextColor.YELLOW,
                    List.of("Craft at vanilla table:", "", "[III]", "[IDI]", "[IRI]", "", "I = Iron Ingot", "D = Dispenser", "R = Redstone")));
                gui.setItem(23, createItem(Material.IRON_NUGGET, "Ammo", NamedTextColor.AQUA,
                    List.of("Load ammo by right-click:", "", "• Iron Nugget = 1 ammo", "• Arrow = 2 ammo", "• Iron Ingot = 9 ammo", "", "Shift+RClick: Toggle on/off")));
                gui.setItem(31, createItem(Material.PLAYER_HEAD, "Ownership", NamedTextColor.GREEN,
                    List.of("• Only owner can break turret", "• Max 5 turrets per player", "• Right-click for status", "• Admins can override")));
                break;

            case CAMPFIRE:
                gui.setItem(13, createItem(Material.CAMPFIRE, "Campfire Safe Zones", NamedTextColor.GOLD,
                    List.of("Creates safe zones zombies", "cannot enter.", "", "3 upgrade tiers available.", "Each tier crafted from", "previous tier.", "", "Zombies will attack it!")));
                gui.setItem(21, createItem(Material.CAMPFIRE, "Tier 1", NamedTextColor.GREEN,
                    List.of("Radius: 10 blocks", "Health: 50", "", "Base safe zone.", "Good for starter bases.")));
                gui.setItem(23, createItem(Material.SOUL_CAMPFIRE, "Tier 2", NamedTextColor.AQUA,
                    List.of("Radius: 20 blocks", "Health: 100", "", "Better protection.", "Upgrade from Tier 1.")));
                gui.setItem(31, createItem(Material.SOUL_CAMPFIRE, "Tier 3", NamedTextColor.LIGHT_PURPLE,
                    List.of("Radius: 30 blocks", "Health: 200", "", "Maximum protection!", "Best for main bases.")));
                gui.setItem(40, createItem(Material.HEART_OF_THE_SEA, "Benefits", NamedTextColor.RED,
                    List.of("Inside safe zones:", "", "• Sanity recovers faster", "• Infection decays 3x faster", "• Zombies cannot enter", "• Peaceful area for crafting")));
                break;

            case RECIPE:
                gui.setItem(10, createItem(Material.PAPER, "Bandage", NamedTextColor.WHITE,
                    List.of("Stops bleeding, heals slightly", "", "Recipe:", "• Paper ×2", "• String ×1", "", "Makes 2 bandages")));
                gui.setItem(12, createItem(Material.GOLDEN_APPLE, "Antivirus", NamedTextColor.GOLD,
                    List.of("Cures infection", "", "Recipe:", "• Golden Apple", "• Potion", "• Fermented Spider Eye")));
                gui.setItem(14, createItem(Material.SUGAR, "Adrenaline", NamedTextColor.YELLOW,
                    List.of("Speed boost potion", "", "Recipe:", "• Sugar", "• Glowstone Dust", "• Spider Eye")));
                gui.setItem(16, createItem(Material.SLIME_BALL, "Zombie Camo", NamedTextColor.GREEN,
                    List.of("Zombies ignore you", "", "Recipe:", "• Rotten Flesh ×8", "• Slime Ball (center)", "", "Shaped recipe")));
                gui.setItem(19, createItem(Material.COMPASS, "Radio", NamedTextColor.AQUA,
                    List.of("Emergency broadcast", "", "Recipe:", "• Compass ×9", "", "Full 3x3 grid")));
                gui.setItem(21, createItem(Material.DISPENSER, "Sentry Turret", NamedTextColor.GOLD,
                    List.of("Auto defense tower", "", "[III]", "[IDI]", "[IRI]", "", "I=Iron, D=Dispenser, R=Redstone")));
                gui.setItem(23, createItem(Material.CAMPFIRE, "Campfire T1", NamedTextColor.GREEN,
                    List.of("Basic safe zone", "", "Given in starter kit", "Upgradeable to T2, T3")));
                gui.setItem(38, createItem(Material.BOOK, "Tip", NamedTextColor.YELLOW,
                    List.of("All recipes use", "vanilla crafting table!", "", "No special stations needed", "since v4.2")));
                break;

            case COMBATGUN:
                gui.setItem(13, createItem(Material.DIAMOND_SWORD, "CombatGunSSS", NamedTextColor.DARK_RED,
                    List.of("Want guns and weapons?", "", "Download CombatGunSSS:", "plugins.example/combatgunsss", "", "30+ guns with ballistics!", "Pistols, SMGs, ARs, Snipers", "Shotguns, melee weapons")));
                gui.setItem(21, createItem(Material.GOLDEN_APPLE, "Integration", NamedTextColor.GREEN,
                    List.of("Both plugins work together:", "", "• Guns damage zombies", "• Infection still applies", "• Starter kit gives Desert Eagle", "• Shared ammo system", "• Mechanical crafting table")));
                gui.setItem(23, createItem(Material.IRON_INGOT, "Installation", NamedTextColor.AQUA,
                    List.of("1. Download CombatGunSSS", "2. Put in plugins/ folder", "3. Restart server", "4. Auto-detects ZombieApoc", "", "Get Desert Eagle + 24 ammo", "in your starter kit!")));
                gui.setItem(31, createItem(Material.ENCHANTED_BOOK, "Recipe Book", NamedTextColor.LIGHT_PURPLE,
                    List.of("CombatGunSSS includes", "interactive recipe book!", "", "Right-click the book to", "browse all gun recipes", "in a GUI like this one.")));
                break;

            // Every GuidePage constant has its own case, so this branch is reached only if a new
            // constant is added without content, giving a page with frame and navigation only.
            default:
                break;
        }
    }

    /**
     * Builds a display item with a bold coloured name and optional grey lore; the caller passes
     * null for items that need no lore, such as frame panes, nav buttons and the close button.
     */
    private ItemStack createItem(Material material, String name, NamedTextColor color, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Assumes getItemMeta is non-null, which holds for the non-air materials passed in this
        // class.
        meta.displayName(Component.text(name, color).decoration(TextDecoration.BOLD, true));

        if (loreLines != null) {
            List<Component> lore = new ArrayList<>();
            for (String line : loreLines) {
                // Italic is turned off explicitly because the client shows lore in italics by
                // default.
                lore.add(Component.text(line, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            }
            meta.lore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Adds the page tag and, for the active page, an enchantment glint to a plain display item.
     */
    private ItemStack createNavItem(Material material, String name, NamedTextColor color, GuidePage page, boolean active) {
        ItemStack item = createItem(material, name, color, null);
        ItemMeta meta = item.getItemMeta();
        // Stores the enum's name() string; onInventoryClick reverses it with valueOf, so both
        // sides depend on the constant names.
        meta.getPersistentDataContainer().set(PAGE_KEY, PersistentDataType.STRING, page.name());
        if (active) {
            // The enchant exists only for the visual glint; HIDE_ENCHANTS keeps the enchantment
            // line out of the tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Guide menus are identified by holder type rather than title, so a different inventory with
     * the same title is not treated as a guide.
     */
    private boolean isSurvivalGuideGUI(Inventory inventory) {
        return inventory.getHolder() instanceof SurvivalGuideHolder;
    }

    /**
     * Pages of the guide. The button order in the menu comes from the array in fillNavigation, not
     * from the order of these constants.
     */
    private enum GuidePage {
        INTRO,
        INFECTION,
        SANITY,
        TURRET,
        CAMPFIRE,
        RECIPE,
        COMBATGUN
    }

    /**
     * Marks an inventory as a guide menu and records the viewing player's UUID and the page it was
     * built for. A new holder is made on every page change, so each one belongs to exactly one
     * menu.
     */
    private static class SurvivalGuideHolder implements InventoryHolder {
        private final UUID owner;
        private GuidePage page;
        /**
         * Set right after the inventory is created in openGuideGUI; until then getInventory
         * returns null.
         */
        private Inventory inventory;

        public SurvivalGuideHolder(UUID owner, GuidePage page) {
            this.owner = owner;
            this.page = page;
        }

        @Override public Inventory getInventory() { return inventory; }
        public void setInventory(Inventory inventory) { this.inventory = inventory; }
        public UUID getOwner() { return owner; }
        public GuidePage getPage() { return page; }
        public void setPage(GuidePage page) { this.page = page; }
    }
}
