// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    boolean isDead();

    void remove();

    int getFireTicks();

    void setFireTicks(int ticks);

    org.bukkit.event.entity.EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(org.bukkit.event.entity.EntityDamageEvent event);
}
