// Stand-in for the Minecraft 1.8.8 server (CraftBukkit): a plain server that runs the plugin.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: worlds, players, plugins from plugins/, 20 ticks a second, and a console that takes
 * commands and the players' client actions, one line a tick. Everything a player would see is
 * printed, one line each, colour codes stripped.
 */
public class CraftServer implements Server {
    private final File folder;
    private final Consumer<String> output;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<String, CraftPlayer> known = new LinkedHashMap<>();
    private final Map<String, CraftPlayer> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<Integer, CraftEntity> entities = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final CraftScheduler scheduler = new CraftScheduler(this);
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Deque<String> console = new ArrayDeque<>();
    private final ConsoleCommandSender consoleSender = new ConsoleSender();
    private long currentTick;
    private long waitUntil;
    private boolean stopped;

    public CraftServer(File folder, Consumer<String> output) {
        this.folder = folder;
        this.output = output;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[log] " + level + record.getMessage());
                if (record.getThrown() != null) {
                    printTrace(record.getThrown());
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        Bukkit.setServer(this);
        createWorld(new WorldCreator("world"));
        createWorld(new WorldCreator("world_nether").environment(World.Environment.NETHER));
        createWorld(new WorldCreator("world_the_end").environment(World.Environment.THE_END));
        // The names of players who joined before, as a server's user cache remembers them.
        try {
            if (userCache().exists()) {
                for (String name : Files.readAllLines(userCache().toPath(), StandardCharsets.UTF_8)) {
                    // Only names are kept, so each known player comes back at the main world's
                    // spawn with fresh state; CraftBukkit restores a returning player's saved
                    // location and inventory from player data.
                    known.put(name.toLowerCase(), new CraftPlayer(this, name, getWorlds().get(0).getSpawnLocation()));
                }
            }
        } catch (IOException e) {
            print("[log] WARNING: Cannot read " + userCache() + ": " + e);
        }
    }

    private File userCache() {
        return new File(folder, "usercache.txt");
    }

    /** Starts in the current folder: loads plugins/, then runs standard input until its end or stop. */
    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer(new File("."), System.out::println);
        server.loadPlugins(new File("plugins"));
        server.enablePlugins();
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException ignored) {
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (!server.stopped) {
            long start = System.currentTimeMillis();
            for (String line = input.poll(); line != null; line = input.poll()) {
                server.console.add(line);
            }
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        System.exit(0);
    }

    // ---- output ----

    public void print(String line) {
        output.accept(ChatColor.stripColor(line));
    }

    void printTrace(Throwable error) {
        print("[log] " + error);
        StackTraceElement[] trace = error.getStackTrace();
        // Each throwable shows at most six stack frames, while Bukkit's log prints the whole
        // trace.
        for (int i = 0; i < Math.min(6, trace.length); i++) {
            print("[log]     at " + trace[i]);
        }
        if (error.getCause() != null && error.getCause() != error) {
            print("[log] Caused by:");
            printTrace(error.getCause());
        }
    }

    public static String describe(Location l) {
        return String.format(java.util.Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld() == null ? "?" : l.getWorld().getName(),
                l.getX(), l.getY(), l.getZ());
    }

    public static String describe(ItemStack item) {
        if (item == null) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(item.getType() + (item.getDurability() != 0 ? ":" + item.getDurability() : "")
                + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" name=").append(meta.getDisplayName());
            }
            if (meta.hasLore()) {
                text.append(" lore=").append(String.join(" | ", meta.getLore()));
            }
            if (meta.hasEnchants()) {
                text.append(" enchants=").append(meta.getEnchants());
            }
            if (meta instanceof org.bukkit.inventory.meta.SkullMeta && ((org.bukkit.inventory.meta.SkullMeta) meta).hasOwner()) {
                text.append(" owner=").append(((org.bukkit.inventory.meta.SkullMeta) meta).getOwner());
            }
        }
        return ChatColor.stripColor(text.toString());
    }

    // ---- plugins ----

    /** Loads each jar in the folder by its plugin.yml, in a class loader of its own. */
    public void loadPlugins(File pluginFolder) throws Exception {
        File[] jars = pluginFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Jars load in file-name order; Bukkit orders plugins by the depend, softdepend and
        // loadbefore entries of their plugin.yml.
        Arrays.sort(jars);
        for (File jar : jars) {
            // Each loader's parent is the server's loader only, so a plugin cannot see another
            // plugin's classes; Bukkit's plugin class loaders look classes up across all loaded
            // plugins.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            URL description = loader.findResource("plugin.yml");
            if (description == null) {
                print("[log] SEVERE: Could not load '" + jar + "': no plugin.yml");
                continue;
            }
            loadPlugin(loader, description.openStream());
        }
    }

    /** Reads a plugin.yml and builds its main class from the given loader; tests pass their own. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, InputStream description) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = description) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).newInstance();
        // Only command names and usage are read: aliases and permission are ignored, and no
        // pluginname:command fallback label is registered, both of which Bukkit provides.
        Map<String, Object> declared = (Map<String, Object>) yml.get("commands");
        if (declared != null) {
            for (Map.Entry<String, Object> entry : declared.entrySet()) {
                PluginCommand command = new PluginCommand(entry.getKey().toLowerCase(), plugin);
                Map<String, Object> details = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue() : null;
                if (details != null && details.get("usage") != null) {
                    command.setUsage(String.valueOf(details.get("usage")));
                }
                own.put(command.getName(), command);
                commands.put(command.getName(), command);
            }
        }
        Logger pluginLogger = Logger.getAnonymousLogger();
        pluginLogger.setParent(logger);
        pluginLogger.setUseParentHandlers(false);
        pluginLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                logger.log(record);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        plugin.init(name, new File(folder, "plugins/" + name), own, pluginLogger);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            print("[log] [" + plugin.getName() + "] Enabling " + plugin.getName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable error) {
                print("[log] SEVERE: Error occurred while enabling " + plugin.getName());
                printTrace(error);
            }
        }
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    // ---- ticking and the console ----

    public long getCurrentTick() {
        return currentTick;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Queues console lines; each runs on a tick of its own. */
    public void queue(String... lines) {
        console.addAll(Arrays.asList(lines));
    }

    public boolean hasQueuedLines() {
        return !console.isEmpty();
    }

    public void tick() {
        if (stopped) {
            return;
        }
        currentTick++;
        for (CraftWorld world : worlds.values()) {
            world.tick();
        }
        scheduler.runDue(currentTick);
        if (currentTick >= waitUntil && !console.isEmpty()) {
            runLine(console.poll());
        }
    }

    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        print("[log] Stopping server");
        // Plugins are disabled in load order; Bukkit disables them in reverse order, so plugins
        // that depend on another are turned off before it.
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.setEnabled(false);
            } catch (Throwable error) {
                print("[log] SEVERE: Error occurred while disabling " + plugin.getName());
                printTrace(error);
            }
        }
        scheduler.cancelAll();
    }

    /** Runs one console line: a client action, a player's chat or command, or a console command. */
    public void runLine(String line) {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        try {
            int colon = line.indexOf(": ");
            if (colon > 0 && line.substring(0, colon).matches("\\w{1,16}")) {
                CraftPlayer player = onlinePlayer(line.substring(0, colon));
                if (player != null) {
                    say(player, line.substring(colon + 2));
                }
                return;
            }
            String[] a = line.split(" +");
            if (!clientAction(a)) {
                ServerCommandEvent event = new ServerCommandEvent(consoleSender, line);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    dispatchCommand(consoleSender, event.getCommand());
                }
            }
        } catch (RuntimeException error) {
            print("[server] Could not run '" + line + "': " + error);
            printTrace(error);
        }
    }

    private CraftPlayer onlinePlayer(String name) {
        CraftPlayer player = online.get(name.toLowerCase());
        if (player == null) {
            print("[server] No player online named " + name);
        }
        return player;
    }

    private World worldOr(String[] a, int index, World fallback) {
        if (a.length <= index) {
            return fallback;
        }
        World world = getWorld(a[index]);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + a[index]);
        }
        return world;
    }

    private static ItemStack parseItem(String text, int amount) {
        String[] parts = text.toUpperCase().split(":");
        Material material = Material.getMaterial(parts[0]);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + parts[0]);
        }
        return new ItemStack(material, amount, parts.length > 1 ? Short.parseShort(parts[1]) : 0);
    }

    private boolean clientAction(String[] a) {
        String verb = a[0].toLowerCase();
        if (verb.equals("join")) {
            join(a[1]);
            return true;
        }
        if (verb.equals("wait")) {
            waitUntil = currentTick + Long.parseLong(a[1]);
            return true;
        }
        if (verb.equals("worlds")) {
            for (CraftWorld world : worlds.values()) {
                print("[worlds] " + world.getName() + " " + world.getEnvironment() + " difficulty=" + world.getDifficulty()
                        + " players=" + world.getPlayers().size());
            }
            return true;
        }
        if (verb.equals("kill") && a.length == 3 && a[2].matches("\\d+")) {
            CraftPlayer player = onlinePlayer(a[1]);
            CraftEntity entity = entities.get(Integer.parseInt(a[2]));
            if (player != null && entity instanceof CraftLivingEntity) {
                kill((CraftLivingEntity) entity, player);
            }
            return true;
        }
        if (verb.equals("spawn")) {
            World world = worldOr(a, 5, getWorlds().get(0));
            Location at = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            CraftLivingEntity entity = CraftLivingEntity.create(EntityType.valueOf(a[1].toUpperCase()), at);
            CreatureSpawnEvent event = new CreatureSpawnEvent(entity);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                print("[spawn] " + entity.getType() + " was not spawned");
            } else {
                addEntity(entity);
                print("[spawn] " + entity.getType() + " " + entity.getEntityId()
                        + (entity instanceof Creeper && ((Creeper) entity).isPowered() ? " charged" : ""));
            }
            return true;
        }
        List<String> playerVerbs = Arrays.asList("quit", "click", "close", "hold", "move", "place", "break", "use",
                "attack", "hurt", "portal", "hunger", "look", "inv", "board");
        if (!playerVerbs.contains(verb) || a.length < 2) {
            return false;
        }
        CraftPlayer player = onlinePlayer(a[1]);
        if (player == null) {
            return true;
        }
        switch (verb) {
            case "quit":
                quit(player);
                break;
            case "click":
                click(player, Integer.parseInt(a[2]), a.length > 3 && a[3].equalsIgnoreCase("shift"));
                break;
            case "close":
                player.closeInventory();
                break;
            case "hold":
                player.getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
                break;
            case "move": {
                Location from = player.getLocation();
                Location to = new Location(worldOr(a, 5, player.getWorld()), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4]), a.length > 6 ? Float.parseFloat(a[6]) : from.getYaw(), from.getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
                pluginManager.callEvent(event);
                player.setLocation(event.isCancelled() ? from : event.getTo());
                break;
            }
            case "place":
                place(player, player.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])),
                        parseItem(a[5], 1));
                break;
            case "break": {
                Block block = player.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // Breaking only sets air: no items drop and no experience is given, unlike
                    // Bukkit.
                    block.setType(Material.AIR);
                }
                break;
            }
            case "use":
                use(player, a.length >= 5 ? player.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Integer.parseInt(a[4])) : null);
                break;
            case "attack": {
                CraftPlayer victim = onlinePlayer(a[2]);
                if (victim != null) {
                    attack(player, victim, a.length > 3 ? Double.parseDouble(a[3]) : 1.0);
                }
                break;
            }
            case "hurt": {
                EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase()),
                        Double.parseDouble(a[3]));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    player.setLastDamageCause(event);
                    damage(player, event.getDamage(), null);
                }
                break;
            }
            case "portal":
                portal(player, a[2].toLowerCase());
                break;
            case "hunger": {
                FoodLevelChangeEvent event = new FoodLevelChangeEvent(player, Integer.parseInt(a[2]));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    player.setFoodLevel(event.getFoodLevel());
                }
                break;
            }
            case "look":
                look(player);
                break;
            case "inv":
                showInventory(player);
                break;
            default:
                showBoard(player);
        }
        return true;
    }

    // ---- what players do ----

    public CraftPlayer join(String name) {
        if (online.containsKey(name.toLowerCase())) {
            print("[server] " + name + " is already online");
            return online.get(name.toLowerCase());
        }
        CraftPlayer player = known.get(name.toLowerCase());
        if (player == null) {
            player = new CraftPlayer(this, name, getWorlds().get(0).getSpawnLocation());
            known.put(name.toLowerCase(), player);
            try {
                Files.write(userCache().toPath(), (name + "\n").getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) {
                print("[log] WARNING: Cannot write " + userCache() + ": " + e);
            }
        }
        player.setOp(ops.contains(name.toLowerCase()));
        player.setOnline(true);
        online.put(name.toLowerCase(), player);
        // Joining fires only PlayerJoinEvent; Bukkit first fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent, which can refuse the player, so nothing here can refuse a join.
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            broadcastMessage(event.getJoinMessage());
        }
        return player;
    }

    private void quit(CraftPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        pluginManager.callEvent(event);
        online.remove(player.getName().toLowerCase());
        player.setOnline(false);
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    private void say(CraftPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(player, event.getMessage().substring(1));
            }
            return;
        }
        // The chat event runs on the tick with its async flag false; Bukkit fires ordinary player
        // chat from the connection thread with the flag true.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, player, text, new HashSet<Player>(online.values()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            String message = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage(message);
            }
            print("[server] " + message);
        }
    }

    /**
     * A click in the open view; when no plugin cancels it, the clicked item moves to the other
     * inventory, as a shift-click moves it.
     */
    private void click(CraftPlayer player, int rawSlot, boolean shift) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            print("[server] No slot " + rawSlot + " in " + view.getTitle());
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, shift);
        pluginManager.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (event.isCancelled() || item == null || player.getOpenInventory() != view) {
            return;
        }
        Inventory from = view.getInventory(rawSlot);
        Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        Map<Integer, ItemStack> left = to.addItem(item);
        from.setItem(view.convertSlot(rawSlot), left.isEmpty() ? null : left.get(0));
    }

    private void place(CraftPlayer player, Block block, ItemStack item) {
        Material oldType = block.getType();
        byte oldData = block.getData();
        block.setType(item.getType());
        block.setData((byte) item.getDurability());
        // The block is changed before the event and put back on cancel, as in Bukkit, but the
        // placed-against block is always the one below and no item is taken from the hand.
        BlockPlaceEvent event = new BlockPlaceEvent(block, block.getRelative(BlockFace.DOWN), item, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(oldType);
            block.setData(oldData);
        }
    }

    private void use(CraftPlayer player, Block block) {
        ItemStack held = player.getItemInHand();
        ItemStack item = held.getType() == Material.AIR ? null : held;
        PlayerInteractEvent event = new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                item, block, block == null ? null : BlockFace.UP);
        pluginManager.callEvent(event);
        if (event.isCancelled() || block == null || item == null
                || (item.getType() != Material.WATER_BUCKET && item.getType() != Material.LAVA_BUCKET)) {
            return;
        }
        PlayerBucketEmptyEvent bucket = new PlayerBucketEmptyEvent(player, block, BlockFace.UP, item.getType());
        pluginManager.callEvent(bucket);
        if (!bucket.isCancelled()) {
            block.getRelative(BlockFace.UP).setType(item.getType() == Material.WATER_BUCKET ? Material.WATER : Material.LAVA);
            player.setItemInHand(new ItemStack(Material.BUCKET, 1));
        }
    }

    /** Damage between two players; the attacker's scoreboard team may forbid friendly fire. */
    private void attack(CraftPlayer attacker, CraftPlayer victim, double amount) {
        Team team = attacker.getScoreboard().getEntryTeam(attacker.getName());
        if (team != null && team.hasEntry(victim.getName()) && !team.allowFriendlyFire()) {
            return;
        }
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            victim.setLastDamageCause(event);
            damage(victim, event.getDamage(), attacker);
        }
    }

    private void damage(CraftPlayer victim, double amount, CraftPlayer attacker) {
        double health = Math.max(0, victim.getHealth() - amount);
        if (health > 0) {
            victim.setHealth(health);
        } else {
            kill(victim, attacker);
        }
    }

    /** Death: the event, the death message, then the respawn at the bed or the world spawn. */
    public void kill(CraftLivingEntity entity, Player killer) {
        entity.setKiller(killer);
        if (!(entity instanceof CraftPlayer)) {
            // A mob's drops start empty, so listeners never see its natural loot, and whatever
            // they add is only printed, not spawned; Bukkit passes the loot and drops the final
            // list in the world.
            List<ItemStack> drops = new ArrayList<>();
            EntityDeathEvent event = new EntityDeathEvent(entity, drops);
            pluginManager.callEvent(event);
            entity.remove();
            entities.remove(entity.getEntityId());
            List<String> names = new ArrayList<>();
            for (ItemStack drop : drops) {
                names.add(describe(drop));
            }
            print("[kill] " + killer.getName() + " killed " + entity.getType() + " " + entity.getEntityId() + ", drops: "
                    + (names.isEmpty() ? "none" : String.join(", ", names)));
            return;
        }
        CraftPlayer player = (CraftPlayer) entity;
        List<ItemStack> drops = new ArrayList<>();
        // Armor from getArmorContents is not added, while Bukkit's player death drops include
        // armor; this list is also never spawned in the world.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        String message = player.getName() + (killer == null ? " died" : " was slain by " + killer.getName());
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, message);
        pluginManager.callEvent(event);
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) {
            broadcastMessage(event.getDeathMessage());
        }
        player.getInventory().clear();
        Location bed = player.getBedSpawnLocation();
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, bed != null ? bed : getWorlds().get(0).getSpawnLocation(),
                bed != null);
        // Respawn follows at once within this call; in Bukkit the player stays dead until the
        // client asks to respawn, and only then is PlayerRespawnEvent fired.
        player.heal();
        pluginManager.callEvent(respawn);
        player.setLocation(respawn.getRespawnLocation());
    }

    private void portal(CraftPlayer player, String target) {
        Location from = player.getLocation();
        World main = getWorlds().get(0);
        World.Environment fromEnv = from.getWorld().getEnvironment();
        Location to;
        PlayerTeleportEvent.TeleportCause cause = PlayerTeleportEvent.TeleportCause.NETHER_PORTAL;
        if (target.equals("nether")) {
            World nether = getWorld(main.getName() + "_nether");
            to = new Location(nether, from.getX() / 8, from.getY(), from.getZ() / 8);
        } else if (target.equals("end")) {
            cause = PlayerTeleportEvent.TeleportCause.END_PORTAL;
            to = getWorld(main.getName() + "_the_end").getSpawnLocation();
        } else {
            double scale = fromEnv == World.Environment.NETHER ? 8 : 1;
            to = fromEnv == World.Environment.THE_END ? main.getSpawnLocation()
                    : new Location(main, from.getX() * scale, from.getY(), from.getZ() * scale);
        }
        PlayerPortalEvent event = new PlayerPortalEvent(player, from, to, cause);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) {
            player.setLocation(event.getTo());
        }
    }

    // ---- looking ----

    private void look(CraftPlayer p) {
        String tag = "[look " + p.getName() + "] ";
        print(tag + "at " + describe(p.getLocation()) + " yaw " + p.getLocation().getYaw() + ", mode " + p.getGameMode()
                + ", health " + p.getHealth() + ", food " + p.getFoodLevel() + ", saturation " + p.getSaturation()
                + ", level " + p.getLevel());
        print(tag + "flying " + p.isFlying() + ", allow flight " + p.getAllowFlight() + ", fly speed " + p.getFlySpeed()
                + ", op " + p.isOp());
        print(tag + "display name " + p.getDisplayName() + ", list name " + p.getPlayerListName());
        List<String> effects = new ArrayList<>();
        for (PotionEffect effect : p.getActivePotionEffects()) {
            effects.add(effect.getType().getName());
        }
        print(tag + "effects " + effects + ", bed " + (p.getBedSpawnLocation() == null ? "none" : describe(p.getBedSpawnLocation()))
                + ", skin " + p.getProfile().getProperties().get("textures").iterator().next().getValue());
        print(tag + "held " + describe(p.getInventory().getItem(p.getInventory().getHeldItemSlot())));
        StringBuilder inventory = new StringBuilder();
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                inventory.append(" ").append(i).append(": ").append(describe(contents[i])).append(";");
            }
        }
        ItemStack[] armor = p.getInventory().getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            if (armor[i] != null) {
                inventory.append(" armor").append(i).append(": ").append(describe(armor[i])).append(";");
            }
        }
        print(tag + "inventory" + (inventory.length() == 0 ? " empty" : inventory.toString()));
    }

    private void showInventory(CraftPlayer p) {
        Inventory top = p.hasInventoryOpen() ? p.getOpenInventory().getTopInventory() : p.getInventory();
        print("[inv " + p.getName() + "] " + top.getTitle() + " (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            if (top.getItem(i) != null) {
                print("[inv " + p.getName() + "] " + i + ": " + describe(top.getItem(i)));
            }
        }
    }

    private void showBoard(CraftPlayer p) {
        String tag = "[board " + p.getName() + "] ";
        Scoreboard board = p.getScoreboard();
        Objective sidebar = board.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            print(tag + "sidebar " + sidebar.getDisplayName());
            for (Map.Entry<String, Integer> line : sidebar.getSetScores().entrySet()) {
                print(tag + "  " + line.getKey() + " = " + line.getValue());
            }
        }
        for (Team team : board.getTeams()) {
            print(tag + "team " + team.getName() + " prefix '" + team.getPrefix() + "' friendly fire " + team.allowFriendlyFire()
                    + " members " + team.getEntries());
        }
        Objective belowName = board.getObjective(DisplaySlot.BELOW_NAME);
        if (belowName != null) {
            print(tag + "below name " + belowName.getDisplayName() + " " + belowName.getSetScores());
        }
    }

    // ---- commands ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            try {
                return command.execute(sender, label, args);
            } catch (Throwable error) {
                print("[log] SEVERE: Unhandled exception executing command '" + label + "' in plugin "
                        + command.getPlugin().getName());
                printTrace(error);
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                return false;
            }
        }
        if (!Arrays.asList("op", "deop", "give", "tp", "difficulty", "stop").contains(label)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!sender.isOp()) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return false;
        }
        return vanillaCommand(sender, label, args);
    }

    private boolean vanillaCommand(CommandSender sender, String label, String[] args) {
        if (label.equals("stop")) {
            shutdown();
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /" + label + " ...");
            return false;
        }
        if (label.equals("difficulty")) {
            Difficulty difficulty = Difficulty.valueOf(args[0].toUpperCase());
            World world = sender instanceof Player ? ((Player) sender).getWorld() : getWorlds().get(0);
            world.setDifficulty(difficulty);
            sender.sendMessage("Set game difficulty to " + difficulty);
            return true;
        }
        if (label.equals("op") || label.equals("deop")) {
            boolean op = label.equals("op");
            if (op) {
                ops.add(args[0].toLowerCase());
            } else {
                ops.remove(args[0].toLowerCase());
            }
            CraftPlayer player = known.get(args[0].toLowerCase());
            if (player != null) {
                player.setOp(op);
            }
            sender.sendMessage((op ? "Opped " : "De-opped ") + args[0]);
            return true;
        }
        CraftPlayer player = online.get(args[0].toLowerCase());
        if (player == null) {
            sender.sendMessage(ChatColor.RED + "Player not found");
            return false;
        }
        if (label.equals("give")) {
            ItemStack item = parseItem(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 1);
            player.getInventory().addItem(item);
            sender.sendMessage("Given [" + item.getType() + "] * " + item.getAmount() + " to " + player.getName());
            return true;
        }
        World world = args.length > 4 ? getWorld(args[4]) : player.getWorld();
        player.teleport(new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3])));
        sender.sendMessage("Teleported " + player.getName() + " to " + describe(player.getLocation()));
        return true;
    }

    // ---- Server ----

    void addEntity(CraftEntity entity) {
        entities.put(entity.getEntityId(), entity);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (CraftPlayer player : online.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    /** An exact name first, then the one online name that starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        // The first online name in join order that starts with the text wins; Bukkit picks the
        // prefix match whose length is closest to the text, so with Alexander online before Alex,
        // "Al" gives Alexander here and Alex in Bukkit.
        for (CraftPlayer player : online.values()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (CraftPlayer player : known.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflineRecord(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        CraftPlayer player = known.get(name.toLowerCase());
        // An unknown name always gets the offline-mode UUID built from "OfflinePlayer:" and the
        // name; an online-mode Bukkit server asks the account profile service for the real UUID
        // instead.
        return player != null ? player
                : new OfflineRecord(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public int broadcastMessage(String message) {
        for (CraftPlayer player : online.values()) {
            player.sendMessage(message);
        }
        consoleSender.sendMessage(message);
        return online.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 up to 54");
        }
        if (title != null && title.length() > 32) {
            throw new IllegalArgumentException("Title must be 32 characters or less");
        }
        return new Inventory(holder, size, title == null ? "Chest" : title);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<World>(worlds.values());
    }

    /** Loads a world from its folder, making the folder and its level.dat when they are missing. */
    @Override
    public World createWorld(WorldCreator creator) {
        CraftWorld world = worlds.get(creator.name());
        if (world != null) {
            return world;
        }
        File worldFolder = new File(folder, creator.name());
        try {
            Files.createDirectories(worldFolder.toPath());
            File levelDat = new File(worldFolder, "level.dat");
            if (!levelDat.exists()) {
                Files.write(levelDat.toPath(), ("stand-in world " + creator.environment() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create world folder " + worldFolder, e);
        }
        // The name suffix overrides the creator's environment, which Bukkit does not do: a world
        // requested as NORMAL but named x_nether comes out NETHER here.
        World.Environment environment = creator.environment();
        if (creator.name().endsWith("_nether")) {
            environment = World.Environment.NETHER;
        } else if (creator.name().endsWith("_the_end")) {
            environment = World.Environment.THE_END;
        }
        world = new CraftWorld(this, creator.name(), environment, worldFolder);
        worlds.put(creator.name(), world);
        print("[log] Preparing level \"" + creator.name() + "\"");
        // Only WorldLoadEvent is fired; Bukkit fires WorldInitEvent before it.
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    /** The three default worlds (main, Nether, End: the first loaded) and a world with players in it stay loaded. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and no WorldUnloadEvent is fired; Bukkit fires that cancellable
        // event before unloading and saves the world when asked.
        if (world == null || getWorlds().indexOf(world) < 3 || !world.getPlayers().isEmpty()) {
            return false;
        }
        return worlds.remove(world.getName()) != null;
    }

    @Override public File getWorldContainer() { return folder; }
    @Override public CraftScheduler getScheduler() { return scheduler; }
    @Override public CraftPluginManager getPluginManager() { return pluginManager; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    @Override public ConsoleCommandSender getConsoleSender() { return consoleSender; }
    @Override public Logger getLogger() { return logger; }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : message.split("\n")) {
                print("[server] " + line);
            }
        }

        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public Server getServer() { return CraftServer.this; }
    }

    /** A player who has not been on this server since it started. */
    private static final class OfflineRecord implements OfflinePlayer {
        private final UUID id;
        private final String name;

        OfflineRecord(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOnline() { return false; }
        /**
         * Always false, even for a name in the ops set; Bukkit's offline player reports op from
         * the server's op list.
         */
        @Override public boolean isOp() { return false; }
        @Override public Player getPlayer() { return null; }
    }

}
