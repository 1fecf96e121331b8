// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, DOUBLE_CLICK
}
