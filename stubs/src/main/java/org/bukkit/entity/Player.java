// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    int getFoodLevel();

    void setFoodLevel(int level);

    float getSaturation();

    void setSaturation(float saturation);

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    boolean isFlying();

    void setFlying(boolean flying);

    boolean getAllowFlight();

    void setAllowFlight(boolean allow);

    float getFlySpeed();

    void setFlySpeed(float speed);

    Location getBedSpawnLocation();

    void setBedSpawnLocation(Location location);

    void setBedSpawnLocation(Location location, boolean force);

    void setCompassTarget(Location location);

    Location getCompassTarget();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void hidePlayer(Player player);

    void showPlayer(Player player);

    boolean canSee(Player player);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playEffect(Location location, org.bukkit.Effect effect, int data);

    void updateInventory();

    void setOp(boolean op);
}
