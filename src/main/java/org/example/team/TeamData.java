/*
 * Holds one team's state: a fixed numeric id, display name, dye color, member UUIDs, and a base
 * area given as a center location and radius.
 */
package org.example.team;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.DyeColor;
import org.bukkit.Location;

public class TeamData {

    public final int id;
    public String name;
    public DyeColor color;
    /**
     * The set is backed by a ConcurrentHashMap, so members can be added, removed or iterated from
     * several threads without extra locking.
     */
    public final Set<UUID> members = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public Location baseCenter;
    public int baseRadius;

    public TeamData(int id, String name) {
        this.id = id;
        this.name = name;
        this.color = DyeColor.WHITE;
        this.baseRadius = 0;
    }
}
