// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME, PLAYER_LIST, SIDEBAR
}
