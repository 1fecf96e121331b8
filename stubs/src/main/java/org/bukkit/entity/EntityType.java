// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM, ARROW, CREEPER, SKELETON, SPIDER, ZOMBIE, ENDERMAN, PIG, SHEEP, COW, CHICKEN,
    HORSE, RABBIT, WOLF, PLAYER;

    /** The farm animals that the game counts as animals. */
    public boolean isAnimal() {
        return this == PIG || this == SHEEP || this == COW || this == CHICKEN || this == HORSE || this == RABBIT
                || this == WOLF;
    }
}
