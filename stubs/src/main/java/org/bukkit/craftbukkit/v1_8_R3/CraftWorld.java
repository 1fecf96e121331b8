// Stand-in for the Minecraft 1.8.8 server (CraftBukkit): a plain server that runs the plugin.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.WorldServer;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world held in memory: blocks that were set, AIR elsewhere. */
public class CraftWorld implements World {
    private final CraftServer server;
    private final String name;
    private final Environment environment;
    private final File folder;
    private final UUID uid = UUID.randomUUID();
    private final WorldServer handle = new WorldServer();
    private final Map<Long, Material> types = new HashMap<>();
    private final Map<Long, Byte> data = new HashMap<>();
    private final Map<String, String> gameRules = new HashMap<>();
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private long fullTime;

    CraftWorld(CraftServer server, String name, Environment environment, File folder) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.folder = folder;
        this.spawn = new Location(this, 0.5, 64, 0.5);
        gameRules.put("doDaylightCycle", "true");
    }

    public WorldServer getHandle() { return handle; }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public File getWorldFolder() { return folder; }
    @Override public int getMaxHeight() { return 256; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty value) { difficulty = value; }
    @Override public long getTime() { return fullTime % 24000; }
    /**
     * Moves the clock to the given time of day even when that time is earlier, unlike CraftBukkit,
     * which only moves full time forward to reach it.
     */
    @Override public void setTime(long time) { fullTime = fullTime - getTime() + time; }
    @Override public long getFullTime() { return fullTime; }
    @Override public void setFullTime(long time) { fullTime = time; }
    @Override public String getGameRuleValue(String rule) { return gameRules.get(rule); }
    /**
     * Does nothing in this stub, unlike CraftBukkit, which writes the world to disk.
     */
    @Override public void save() { }

    /**
     * Stores any rule name and always returns true, unlike CraftBukkit, which returns false for a
     * rule that is not defined.
     */
    @Override
    public boolean setGameRuleValue(String rule, String value) {
        gameRules.put(rule, value);
        return true;
    }

    @Override
    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    void tick() {
        if (!"false".equals(gameRules.get("doDaylightCycle"))) {
            fullTime++;
        }
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    Material getType(int x, int y, int z) {
        Material type = types.get(key(x, y, z));
        return type == null ? Material.AIR : type;
    }

    byte getData(int x, int y, int z) {
        Byte value = data.get(key(x, y, z));
        return value == null ? 0 : value;
    }

    void set(int x, int y, int z, Material type, byte value) {
        long key = key(x, y, z);
        if (type == Material.AIR) {
            types.remove(key);
            data.remove(key);
        } else {
            types.put(key, type);
            data.put(key, value);
        }
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Places the item at exactly the given location, unlike CraftBukkit, which adds a small random
     * offset.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        CraftEntity.CraftItem drop = new CraftEntity.CraftItem(location.clone(), item.clone());
        server.addEntity(drop);
        server.print("[drop] " + CraftServer.describe(item) + " at " + CraftServer.describe(location));
        return drop;
    }
}
