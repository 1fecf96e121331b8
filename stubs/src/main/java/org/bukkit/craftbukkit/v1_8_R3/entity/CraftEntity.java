// Stand-in for the Minecraft 1.8.8 server (CraftBukkit): a plain server that runs the plugin.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public class CraftEntity implements Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    private final EntityType type;
    protected UUID uuid = UUID.randomUUID();
    protected Location location;
    protected boolean dead;
    private int fireTicks;
    private EntityDamageEvent lastDamage;

    public CraftEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public int getEntityId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean isDead() { return dead; }
    @Override public void remove() { dead = true; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    @Override public void setLastDamageCause(EntityDamageEvent event) { lastDamage = event; }
    @Override public void sendMessage(String message) { }
    /**
     * Gives the enum constant name, such as CREEPER; in CraftBukkit an entity's name comes from
     * the server entity, such as its custom name or its readable type name.
     */
    @Override public String getName() { return type.name(); }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public Server getServer() { return Bukkit.getServer(); }

    /** Sets the position directly; a player's teleport goes through its event first. */
    public void setLocation(Location to) {
        location = to.clone();
    }

    /**
     * Always moves the entity and returns true, even when it is dead; CraftBukkit returns false
     * for a dead entity or one carrying a passenger.
     */
    @Override
    public boolean teleport(Location to) {
        setLocation(to);
        return true;
    }

    /** A dropped item lying in the world. */
    public static class CraftItem extends CraftEntity implements Item {
        private final ItemStack item;

        public CraftItem(Location location, ItemStack item) {
            super(EntityType.DROPPED_ITEM, location);
            this.item = item;
        }

        @Override
        public ItemStack getItemStack() {
            return item;
        }
    }
}
