/*
 * Shows a per-player boss bar by sending the client an invisible wither that exists only in
 * packets, with classes found by reflection using the CraftBukkit package's version segment. show
 * clears any earlier bar, builds the wither with the title and with health set in proportion to
 * progress, places it ahead of and above the player, sends the spawn packet and records the entity
 * id. hide removes that record and sends a destroy packet. ACTIVE_BAR_ENTITY_IDS, a concurrent map
 * from player UUID to the wither's entity id, is the state that all the public methods share.
 */
package org.example.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class LegacyBossBarUtil {

    private static final String VERSION;
    /**
     * An entry means a spawn packet for that entity id was sent to that player and no destroy
     * packet has followed yet.
     */
    private static final Map<UUID, Integer> ACTIVE_BAR_ENTITY_IDS = new ConcurrentHashMap<>();

    static {
        // The CraftBukkit package name carries the NMS version, e.g. org.bukkit.craftbukkit.<version>
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        String[] parts = packageName.split("\\.");
        VERSION = parts.length > 3 ? parts[3] : "";
    }

    private LegacyBossBarUtil() {
    }

    /**
     * Does nothing for a null or offline player. A reflection failure is logged, and the player is
     * left with no tracked bar because hide already ran.
     */
    public static void show(Player player, String title, double progress) {
        if (player == null || !player.isOnline()) {
            return;
        }
        try {
            // Hiding first means a repeated show replaces the old wither on the client instead of
            // adding a second one.
            hide(player);

            // An invisible client-side wither provides the boss bar
            Object wither = createWitherEntity(player.getWorld());
            float maxHealth = getEntityMaxHealth(wither);
            // The health is the progress share of max health, kept at least 1. With max 300:
            // progress 0.5 gives 150, progress 0 gives 1, and progress 2 is clamped to 1 and gives
            // 300.
            float health = (float) Math.max(1.0, Math.min(maxHealth, maxHealth * clamp(progress, 0.0, 1.0)));

            // The spawn packet is built from the entity's current state, so the name, flags,
            // health and location must all be set before createSpawnPacket.
            setEntityCustomName(wither, title);
            // These three setters swallow their own errors so show continues without them, while a
            // failed name or health setter aborts show.
            setEntityCustomNameVisible(wither, true);
            setEntityInvisible(wither, true);
            setEntitySilent(wither, true);
            setEntityHealth(wither, health);

            Location location = getBossBarLocation(player);
            setEntityLocation(wither, location);

            Object packet = createSpawnPacket(wither);
            sendPacket(player, packet);

            // The id is recorded only after the packet is sent, so a failure at any earlier step
            // leaves no entry behind.
            int entityId = getEntityId(wither);
            ACTIVE_BAR_ENTITY_IDS.put(player.getUniqueId(), entityId);
        } catch (Exception exception) {
            Bukkit.getLogger().warning("[FK] Failed to show legacy boss bar: " + exception.getClass().getSimpleName());
        }
    }

    public static void hide(Player player) {
        if (player == null) {
            return;
        }
        // The entry is removed before the online check, so the stale id of an offline player is
        // cleared without sending anything.
        Integer entityId = ACTIVE_BAR_ENTITY_IDS.remove(player.getUniqueId());
        if (entityId == null) {
            return;
        }
        if (!player.isOnline()) {
            return;
        }
        try {
            Object destroyPacket = createDestroyPacket(entityId);
            sendPacket(player, destroyPacket);
        } catch (Exception exception) {
            Bukkit.getLogger().warning("[FK] Failed to hide legacy boss bar: " + exception.getClass().getSimpleName());
        }
    }

    public static void hideAll() {
        // Only online players are covered; entries of players who went offline stay until
        // hideAllExcept or hide clears them.
        for (Player online : Bukkit.getOnlinePlayers()) {
            hide(online);
        }
    }

    public static void hideAllExcept(Set<UUID> keep) {
        // Iterating over a copy lets hide remove entries from the map during the loop.
        Set<UUID> snapshot = new HashSet<>(ACTIVE_BAR_ENTITY_IDS.keySet());
        for (UUID playerId : snapshot) {
            // A null keep set hides every tracked bar.
            if (keep != null && keep.contains(playerId)) {
                continue;
            }
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                hide(player);
            } else {
                // With no online player there is no one to send a destroy packet to, so only the
                // entry is dropped.
                ACTIVE_BAR_ENTITY_IDS.remove(playerId);
            }
        }
    }

    private static Object createWitherEntity(World world) throws Exception {
        Class<?> craftWorldClass = cbClass("CraftWorld");
        Object craftWorld = craftWorldClass.cast(world);
        Method getHandle = craftWorldClass.getMethod("getHandle");
        Object worldServer = getHandle.invoke(craftWorld);
        Class<?> entityWitherClass = nmsClass("EntityWither");
        Constructor<?> ctor = entityWitherClass.getConstructor(nmsClass("World"));
        return ctor.newInstance(worldServer);
    }

    private static Object createSpawnPacket(Object witherEntity) throws Exception {
        Class<?> packetClass = nmsClass("PacketPlayOutSpawnEntityLiving");
        Constructor<?> ctor = packetClass.getConstructor(nmsClass("EntityLiving"));
        return ctor.newInstance(witherEntity);
    }

    private static Object createDestroyPacket(int entityId) throws Exception {
        Class<?> packetClass = nmsClass("PacketPlayOutEntityDestroy");
        Constructor<?> ctor = packetClass.getConstructor(int[].class);
        // The destroy packet takes an array of ids; a one-element array removes just this wither.
        Object idArray = Array.newInstance(int.class, 1);
        Array.setInt(idArray, 0, entityId);
        return ctor.newInstance(idArray);
    }

    private static void setEntityLocation(Object entity, Location location) throws Exception {
        Method setLocation = nmsClass("Entity").getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
        setLocation.invoke(entity, location.getX(), location.getY(), location.getZ(), 0.0f, 0.0f);
    }

    private static void setEntityCustomName(Object entity, String name) throws Exception {
        Method setCustomName = nmsClass("Entity").getMethod("setCustomName", String.class);
        // A null title becomes an empty name.
        setCustomName.invoke(entity, name == null ? "" : name);
    }

    private static void setEntityCustomNameVisible(Object entity, boolean visible) {
        try {
            Method setCustomNameVisible = nmsClass("Entity").getMethod("setCustomNameVisible", boolean.class);
            setCustomNameVisible.invoke(entity, visible);
        } catch (Exception ignored) {
        }
    }

    private static void setEntityInvisible(Object entity, boolean invisible) {
        try {
            Method setInvisible = nmsClass("Entity").getMethod("setInvisible", boolean.class);
            setInvisible.invoke(entity, invisible);
        } catch (Exception ignored) {
        }
    }

    private static void setEntitySilent(Object entity, boolean silent) {
        try {
            Method setSilent = nmsClass("Entity").getMethod("setSilent", boolean.class);
            setSilent.invoke(entity, silent);
        } catch (Exception ignored) {
        }
    }

    private static void setEntityHealth(Object entity, float health) throws Exception {
        Method setHealth = nmsClass("EntityLiving").getMethod("setHealth", float.class);
        setHealth.invoke(entity, health);
    }

    private static float getEntityMaxHealth(Object entity) throws Exception {
        Method getMaxHealth = nmsClass("EntityLiving").getMethod("getMaxHealth");
        Object value = getMaxHealth.invoke(entity);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        // 300 is used only if the reflective call returns something other than a Number.
        return 300f;
    }

    private static int getEntityId(Object entity) throws Exception {
        Method getId = nmsClass("Entity").getMethod("getId");
        Object value = getId.invoke(entity);
        // Unboxes the Integer that the reflective call returns.
        return (Integer) value;
    }

    private static void sendPacket(Player player, Object packet) throws Exception {
        Class<?> craftPlayerClass = cbClass("entity.CraftPlayer");
        Object craftPlayer = craftPlayerClass.cast(player);
        Method getHandle = craftPlayerClass.getMethod("getHandle");
        Object handle = getHandle.invoke(craftPlayer);
        Field connectionField = handle.getClass().getField("playerConnection");
        Object playerConnection = connectionField.get(handle);
        Method sendPacket = playerConnection.getClass().getMethod("sendPacket", nmsClass("Packet"));
        sendPacket.invoke(playerConnection, packet);
    }

    private static Class<?> nmsClass(String simpleName) throws ClassNotFoundException {
        return Class.forName("net.minecraft.server." + VERSION + "." + simpleName);
    }

    private static Class<?> cbClass(String suffix) throws ClassNotFoundException {
        return Class.forName("org.bukkit.craftbukkit." + VERSION + "." + suffix);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    // Places the entity 20 blocks ahead of and 10 blocks above the player so it stays in view range
    private static Location getBossBarLocation(Player player) {
        // The clone keeps the add below from changing any Location other than this copy.
        Location base = player.getLocation().clone();
        Vector direction = base.getDirection();
        // If the direction is near zero length, normalize would divide by almost nothing, so +Z is
        // used instead.
        if (direction.lengthSquared() < 1.0E-6) {
            direction = new Vector(0.0, 0.0, 1.0);
        }
        // Direction includes pitch. A player at (0, 64, 0) facing +X level gets (20, 74, 0), and
        // one looking straight up gets (0, 94, 0).
        direction.normalize().multiply(20.0);
        Location loc = base.add(direction);
        loc.setY(loc.getY() + 10.0);
        return loc;
    }
}
