// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, SILVER, CYAN, PURPLE, BLUE,
    BROWN, GREEN, RED, BLACK;

    /** The wool data value is the colour's place in this list. */
    public byte getWoolData() {
        return (byte) ordinal();
    }

    public static DyeColor getByWoolData(byte data) {
        return data >= 0 && data < values().length ? values()[data] : null;
    }
}
