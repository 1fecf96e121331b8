// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    File getWorldFolder();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getMaxHeight();

    List<Player> getPlayers();

    Location getSpawnLocation();

    boolean setSpawnLocation(int x, int y, int z);

    void save();

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    long getTime();

    void setTime(long time);

    long getFullTime();

    void setFullTime(long time);

    boolean setGameRuleValue(String rule, String value);

    String getGameRuleValue(String rule);

    Item dropItemNaturally(Location location, ItemStack item);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
