/*
 * Sends action-bar text and title/subtitle text to a player by building server packets through
 * reflection. Class names are resolved against the version segment read once from the CraftBukkit
 * package in the static initializer. Each public method turns text into a chat component with
 * buildChatComponent, constructs the packet and passes it to sendPacket, which reaches the
 * player's connection. Every exception is swallowed, so on a server without these classes or
 * members the calls do nothing.
 */
package org.example.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class HudMessageUtil {

    private static final String VERSION;

    static {
        // The CraftBukkit package name carries the NMS version, e.g. org.bukkit.craftbukkit.<version>
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        String[] parts = packageName.split("\\.");
        // For a package named org.bukkit.craftbukkit.X the split gives four parts, and index 3 is
        // X.
        VERSION = parts.length > 3 ? parts[3] : "";
    }

    private HudMessageUtil() {
    }

    public static void sendActionBar(Player player, String message) {
        try {
            Object chatComponent = buildChatComponent(message);
            Class<?> packetClass = nmsClass("PacketPlayOutChat");
            // The packet constructor that is looked up takes a chat component and a byte position.
            Constructor<?> ctor = packetClass.getConstructor(nmsClass("IChatBaseComponent"), byte.class);
            // Chat position 2 shows the message above the hotbar
            Object packet = ctor.newInstance(chatComponent, (byte) 2);
            sendPacket(player, packet);
        } catch (Exception ignored) {
        }
    }

    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        try {
            Class<?> packetClass = nmsClass("PacketPlayOutTitle");
            Class<?> enumClass = nmsClass("PacketPlayOutTitle$EnumTitleAction");
            Class<?> componentClass = nmsClass("IChatBaseComponent");

            Object times = packetClass.getConstructor(int.class, int.class, int.class)
                    .newInstance(fadeIn, stay, fadeOut);
            // The times packet is sent before the texts so that the title and subtitle that follow
            // use these fade-in, stay and fade-out values.
            sendPacket(player, times);

            // The raw cast is needed because the enum type is only known at runtime. Enum.valueOf
            // then finds the constant by name.
            Object titleEnum = Enum.valueOf((Class<Enum>) enumClass, "TITLE");
            Object titlePacket = packetClass.getConstructor(enumClass, componentClass)
                    .newInstance(titleEnum, buildChatComponent(title));
            sendPacket(player, titlePacket);

            Object subtitleEnum = Enum.valueOf((Class<Enum>) enumClass, "SUBTITLE");
            Object subtitlePacket = packetClass.getConstructor(enumClass, componentClass)
                    .newInstance(subtitleEnum, buildChatComponent(subtitle));
            // An exception at any step stops the remaining packets. For example, a failed subtitle
            // lookup leaves the times and title packets already sent.
            sendPacket(player, subtitlePacket);
        } catch (Exception ignored) {
        }
    }

    private static Object buildChatComponent(String message) throws Exception {
        Class<?> serializerClass = nmsClass("IChatBaseComponent$ChatSerializer");
        Method method = serializerClass.getMethod("a", String.class);
        // The escaped text is wrapped in a JSON object and parsed by the serializer's static
        // method. For example, He said "hi" becomes {"text":"He said \"hi\""}.
        return method.invoke(null, "{\"text\":\"" + escapeJson(message) + "\"}");
    }

    /**
     * Unwraps the Bukkit player to CraftPlayer, then its handle, then the public playerConnection
     * field. It then calls sendPacket(Packet), found on the connection's runtime class. Every
     * lookup is repeated on each call.
     */
    private static void sendPacket(Player player, Object packet) throws Exception {
        Class<?> craftPlayerClass = cbClass("entity.CraftPlayer");
        Object craftPlayer = craftPlayerClass.cast(player);
        Method getHandle = craftPlayerClass.getMethod("getHandle");
        Object handle = getHandle.invoke(craftPlayer);
        Field connectionField = handle.getClass().getField("playerConnection");
        Object playerConnection = connectionField.get(handle);
        Method sendPacket = playerConnection.getClass().getMethod("sendPacket", nmsClass("Packet"));
        sendPacket.invoke(playerConnection, packet);
    }

    private static Class<?> nmsClass(String simpleName) throws ClassNotFoundException {
        return Class.forName("net.minecraft.server." + VERSION + "." + simpleName);
    }

    private static Class<?> cbClass(String suffix) throws ClassNotFoundException {
        return Class.forName("org.bukkit.craftbukkit." + VERSION + "." + suffix);
    }

    private static String escapeJson(String text) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again. For example, a\"b becomes a\\\"b.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
