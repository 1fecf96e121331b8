// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit;

public enum Sound {
    WITHER_SPAWN
}
