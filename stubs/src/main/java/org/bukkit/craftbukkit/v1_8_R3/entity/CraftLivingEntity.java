// Stand-in for the Minecraft 1.8.8 server (CraftBukkit): a plain server that runs the plugin.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    protected double health = 20;
    protected Player killer;
    protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    public CraftLivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    /** The entity class of a spawned creature of the given type. */
    public static CraftLivingEntity create(EntityType type, Location location) {
        if (type == EntityType.CREEPER) {
            return new CraftCreeper(location);
        }
        return type.isAnimal() ? new CraftAnimals(type, location) : new CraftMonster(type, location);
    }

    @Override public double getHealth() { return health; }
    /**
     * A fixed 20 for every type in this stub; in CraftBukkit the maximum depends on the creature
     * (for example, a cow has 10) and can be changed.
     */
    @Override public double getMaxHealth() { return 20; }
    @Override public Player getKiller() { return killer; }
    public void setKiller(Player player) { killer = player; }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
        }
        health = value;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, false);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        if (!force && effects.containsKey(effect.getType())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    public static class CraftAnimals extends CraftLivingEntity implements Animals {
        public CraftAnimals(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class CraftMonster extends CraftLivingEntity implements Monster {
        public CraftMonster(EntityType type, Location location) {
            super(type, location);
        }
    }

    public static class CraftCreeper extends CraftMonster implements Creeper {
        private boolean powered;

        public CraftCreeper(Location location) {
            super(EntityType.CREEPER, location);
        }

        /**
         * Sets the flag directly without firing CreeperPowerEvent; CraftBukkit fires that event
         * first and leaves the creeper unchanged when a plugin cancels it.
         */
        @Override public boolean isPowered() { return powered; }
        @Override public void setPowered(boolean value) { powered = value; }
    }
}
