package org.example.command;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /skin <name> copies an online player's skin to the sender. The game profile is reached through
 * reflection, so there is no compile-time dependency on the server or authlib. Ops only.
 */
public class SkinCommand implements CommandExecutor {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = ShortcutSender.opPlayer(sender);
        if (player == null) {
            return true;
        }

        // Exactly one name; no argument and extra words both get the usage.
        if (args.length != 1) {
            player.sendMessage(PREFIX + ChatColor.RED + "Usage: /skin <name>");
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(PREFIX + ChatColor.RED + "Player not found: " + args[0]);
            return true;
        }

        // The sender may name themselves. Both property maps are then one object, and the copy
        // taken before removeAll puts the same textures back.
        if (!copySkin(target, player)) {
            player.sendMessage(PREFIX + ChatColor.RED + "Your skin could not be changed.");
            return true;
        }

        // Hiding and showing again makes the other clients fetch the new profile and draw the
        // skin. The sender's own view of themselves is not refreshed.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(player)) {
                continue;
            }
            online.hidePlayer(player);
            online.showPlayer(player);
        }

        player.sendMessage(PREFIX + ChatColor.GREEN + "You now have the skin of " + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + ".");
        return true;
    }

    /**
     * Replaces the "textures" property of the receiver's game profile with the source's. Returns
     * false if any lookup or call fails, or if the source has no textures (an offline-mode
     * profile), in which case the receiver's skin is left unchanged.
     */
    private boolean copySkin(Player source, Player receiver) {
        try {
            // A Player class without a public getProfile throws here, which ends as false below.
            Object sourceProperties = getProfileProperties(source);
            Object receiverProperties = getProfileProperties(receiver);

            // PropertyMap is a Guava multimap, so get, removeAll and put take Object after erasure.
            Collection<?> textures = (Collection<?>) sourceProperties.getClass()
                    .getMethod("get", Object.class).invoke(sourceProperties, "textures");
            if (textures == null || textures.isEmpty()) {
                return false;
            }
            // get returns a live view, so it is copied before the receiver's entry is removed.
            List<Object> copied = new ArrayList<Object>(textures);

            // Removing first leaves the receiver with only the source's textures rather than both
            // sets.
            receiverProperties.getClass().getMethod("removeAll", Object.class).invoke(receiverProperties, "textures");
            // Looked up once, then reused for every copied property.
            Method put = receiverProperties.getClass().getMethod("put", Object.class, Object.class);
            for (Object property : copied) {
                put.invoke(receiverProperties, "textures", property);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // CraftPlayer.getProfile() gives the GameProfile, and getProperties() its PropertyMap.
    private Object getProfileProperties(Player player) throws Exception {
        // getMethod finds public methods only, inherited ones included.
        Object profile = player.getClass().getMethod("getProfile").invoke(player);
        return profile.getClass().getMethod("getProperties").invoke(profile);
    }
}
