// Stand-in for the Minecraft 1.8.8 server (CraftBukkit): a plain server that runs the plugin.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.PlayerConnection;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/** An offline-mode player: the id comes from the name, as such a server makes it. */
public class CraftPlayer extends CraftLivingEntity implements Player {
    private final CraftServer server;
    private final String name;
    private final GameProfile profile;
    private final EntityPlayer handle;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, "container.crafting");
    private final Set<UUID> hidden = new HashSet<>();
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private String displayName;
    private String listName;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private boolean flying;
    private boolean allowFlight;
    private float flySpeed = 0.1f;
    private Location bedSpawn;
    private Location compassTarget;
    private Scoreboard scoreboard;
    private boolean op;
    private boolean online;
    private long particleTick = -1;

    public CraftPlayer(CraftServer server, String name, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.displayName = name;
        this.listName = name;
        this.profile = new GameProfile(uuid, name);
        profile.getProperties().put("textures", new Property("textures", "skin of " + name, ""));
        this.handle = new EntityPlayer(new PlayerConnection(line -> {
            int space = line.indexOf(' ');
            String kind = line.substring(0, space);
            String text = line.substring(space + 1);
            server.print("chat".equals(kind) ? "[" + name + "] " + text : "[" + name + " " + kind + "] " + text);
        }));
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    public EntityPlayer getHandle() { return handle; }
    public GameProfile getProfile() { return profile; }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    /**
     * Grants every permission to an op and none to anyone else; in Bukkit a permission's default
     * and any attachments decide, so a non-op normally holds permissions that default to true.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean value) { online = value; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public CraftServer getServer() { return server; }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            server.print("[" + name + "] " + line);
        }
    }

    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String value) { displayName = value == null ? name : value; }
    @Override public String getPlayerListName() { return listName; }
    @Override public void setPlayerListName(String value) { listName = value == null ? name : value; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float value) { exp = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int value) { level = value; }
    @Override public boolean isFlying() { return flying; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public Location getBedSpawnLocation() { return bedSpawn == null ? null : bedSpawn.clone(); }
    @Override public void setBedSpawnLocation(Location location) { setBedSpawnLocation(location, false); }
    @Override public void setBedSpawnLocation(Location location, boolean force) { bedSpawn = location == null ? null : location.clone(); }
    @Override public void setCompassTarget(Location location) { compassTarget = location; }
    @Override public Location getCompassTarget() { return compassTarget; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard board) { scoreboard = board; }
    @Override public void hidePlayer(Player player) { hidden.add(player.getUniqueId()); }
    @Override public void showPlayer(Player player) { hidden.remove(player.getUniqueId()); }
    @Override public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
    /**
     * Does nothing in this stub; CraftBukkit sends the player's current inventory contents to the
     * client again.
     */
    @Override public void updateInventory() { }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemInHand() { return inventory.getItemInHand(); }
    @Override public void setItemInHand(ItemStack item) { inventory.setItemInHand(item); }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public void setAllowFlight(boolean value) {
        allowFlight = value;
        flying = flying && value;
    }

    @Override
    public void setFlySpeed(float value) {
        if (value < -1f || value > 1f) {
            throw new IllegalArgumentException(value + " is too high");
        }
        flySpeed = value;
    }

    /** Goes through PlayerGameModeChangeEvent; creative and spectator may fly, the others may not. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        gameMode = mode;
        boolean flyingMode = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        setAllowFlight(flyingMode);
        flying = mode == GameMode.SPECTATOR;
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(),
                PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        closeInventory();
        setLocation(event.getTo());
        return true;
    }

    @Override
    public void setHealth(double value) {
        super.setHealth(value);
        if (value <= 0 && online) {
            server.kill(this, null);
        }
    }

    public void heal() {
        health = getMaxHealth();
        foodLevel = 20;
        saturation = 5;
        setFireTicks(0);
        effects.clear();
    }

    /**
     * Fires no InventoryOpenEvent, so a plugin cannot cancel the opening; CraftBukkit fires that
     * event first and returns null without opening when it is cancelled.
     */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        openView = new InventoryView(this, top);
        top.getViewers().add(this);
        server.print("[" + name + " opens] " + top.getTitle());
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, crafting);
    }

    /** Whether a top inventory other than the player's own is open. */
    public boolean hasInventoryOpen() {
        return openView != null;
    }

    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) {
            openView = null;
        }
        view.getTopInventory().getViewers().remove(this);
        server.print("[" + name + " closes] " + view.getTitle());
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + " sound] " + sound.name());
    }

    /** A client shows particles every tick; one line a tick is printed. */
    @Override
    public void playEffect(Location location, Effect effect, int data) {
        if (particleTick != server.getCurrentTick()) {
            particleTick = server.getCurrentTick();
            server.print("[" + name + " particles] " + effect.name() + " at " + CraftServer.describe(location));
        }
    }
}
