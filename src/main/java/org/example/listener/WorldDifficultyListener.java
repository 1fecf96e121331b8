/*
 * Intercepts /difficulty and /diff commands typed by players or the console before the server
 * handles them, and for operators stores and applies a chosen difficulty to one target world. Both
 * command handlers split the text on whitespace, test the first word, and pass it to
 * handleDifficultyChange. That method parses the level, picks a world, hands the change to the
 * data store (or sets the world directly when there is no store), replies, and cancels the event.
 * When a world loads, any difficulty saved in the store under that world's name is applied again.
 */
package org.example.listener;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.example.storage.PluginDataStore;

public class WorldDifficultyListener implements Listener {

    /**
     * Chat prefix whose '&' colour codes are converted once and shared by every reply.
     */
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    /**
     * May be null; handleDifficultyChange then sets the world directly, and onWorldLoad returns at
     * once.
     */
    private final PluginDataStore dataStore;

    public WorldDifficultyListener(PluginDataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * LOWEST priority makes this handler run before other listeners of the event, and
     * ignoreCancelled skips commands another listener already cancelled.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (event == null || event.getMessage() == null) {
            return;
        }
        // Trimming first stops a leading space from producing an empty first token; "/diff  hard"
        // splits to ["/diff", "hard"].
        String[] parts = event.getMessage().trim().split("\\s+");
        if (parts.length == 0) {
            return;
        }
        // Player messages carry a leading slash, so removing it lets "/diff" and "diff" match
        // alike.
        String command = stripSlash(parts[0]);
        if (!isDifficultyCommand(command)) {
            return;
        }
        // The instanceof test fails only when getPlayer returns null.
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Player player = event.getPlayer();
        handleDifficultyChange(player, parts, event, true);
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.LOWEST, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        if (event == null || event.getCommand() == null) {
            return;
        }
        // stripSlash leaves a console command without a slash unchanged, so the same test works
        // here.
        String[] parts = event.getCommand().trim().split("\\s+");
        if (parts.length == 0) {
            return;
        }
        String command = stripSlash(parts[0]);
        if (!isDifficultyCommand(command)) {
            return;
        }
        // A non-player sender has no world of its own, so resolveTargetWorld falls back to stored
        // locations or the first loaded world.
        handleDifficultyChange(event.getSender(), parts, event, false);
    }

    // Ensure saved world difficulty is applied when a world loads (e.g., server start)
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        if (dataStore == null || event == null || event.getWorld() == null) {
            return;
        }
        // The lookup is by world name; null means nothing was saved, and the world keeps its
        // current setting.
        org.bukkit.Difficulty diff = dataStore.getWorldDifficulty(event.getWorld().getName());
        if (diff == null) {
            return;
        }
        // Any exception from setDifficulty is swallowed, so a bad stored value cannot break
        // handling of the load event.
        try {
            event.getWorld().setDifficulty(diff);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true whenever it took over the command, and in every such case the event is
     * cancelled, so the server's own command does not also run; false leaves the event untouched.
     */
    private boolean handleDifficultyChange(CommandSender sender, String[] parts, Object cancellableEvent, boolean playerCommand) {
        // Without operator rights the event is left alone, so the server's own command refuses it.
        if (sender != null && !sender.isOp()) {
            return false;
        }
        // A null sender passes the op check above and ends up here; sendUsage then prints nothing,
        // but the event is still cancelled. A bare "/diff" has only one part and also lands here.
        if (sender == null || parts == null || parts.length < 2) {
            sendUsage(sender);
            cancel(cancellableEvent);
            return true;
        }
        // Only the first argument is read, so in "/diff hard now" the word "now" is ignored.
        Difficulty difficulty = parseDifficulty(parts[1]);
        if (difficulty == null) {
            sendUsage(sender);
            cancel(cancellableEvent);
            return true;
        }

        // For a player this is the world they are standing in.
        World world = resolveTargetWorld(sender);
        if (world == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "No world available to apply the difficulty.");
            cancel(cancellableEvent);
            return true;
        }
        if (dataStore != null) {
            dataStore.setWorldDifficulty(world, difficulty);
        } else {
            world.setDifficulty(difficulty);
        }

        // Prints the enum name in lower case; choosing HARD replies "... set to hard.".
        sender.sendMessage(PREFIX + ChatColor.GREEN + "Difficulty for " + ChatColor.YELLOW + world.getName()
                + ChatColor.GREEN + " set to " + ChatColor.YELLOW + difficulty.name().toLowerCase() + ChatColor.GREEN + ".");

        cancel(cancellableEvent);
        return true;
    }

    private void sendUsage(CommandSender sender) {
        if (sender != null) {
            sender.sendMessage(PREFIX + ChatColor.YELLOW + "Usage: /difficulty <peaceful|easy|normal|hard>");
        }
    }

    /**
     * Takes Object so both event types share one path; any other object is ignored.
     */
    private void cancel(Object cancellableEvent) {
        if (cancellableEvent instanceof PlayerCommandPreprocessEvent) {
            ((PlayerCommandPreprocessEvent) cancellableEvent).setCancelled(true);
        } else if (cancellableEvent instanceof ServerCommandEvent) {
            ((ServerCommandEvent) cancellableEvent).setCancelled(true);
        }
    }

    /**
     * Matches a number, a full name or a first letter, ignoring case and surrounding spaces: " H "
     * becomes "h" and maps to HARD. Any other text goes to valueOf, and a failure there returns
     * null, which callers turn into the usage message.
     */
    private Difficulty parseDifficulty(String raw) {
        if (raw == null) {
            return null;
        }
        String normalized = raw.trim().toLowerCase();
        if ("0".equals(normalized) || "peaceful".equals(normalized) || "p".equals(normalized)) {
            return Difficulty.PEACEFUL;
        }
        if ("1".equals(normalized) || "easy".equals(normalized) || "e".equals(normalized)) {
            return Difficulty.EASY;
        }
        if ("2".equals(normalized) || "normal".equals(normalized) || "n".equals(normalized)) {
            return Difficulty.NORMAL;
        }
        if ("3".equals(normalized) || "hard".equals(normalized) || "h".equals(normalized)) {
            return Difficulty.HARD;
        }
        try {
            return Difficulty.valueOf(normalized.toUpperCase());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Tries, in order, the player's own world, the world of the game start location, the world of
     * the map switch location, and then the first entry of Bukkit.getWorlds(); it returns null
     * only when no worlds are loaded.
     */
    private World resolveTargetWorld(CommandSender sender) {
        if (sender instanceof Player) {
            return ((Player) sender).getWorld();
        }
        if (dataStore != null) {
            Location startLocation = dataStore.getGameStartLocation();
            if (startLocation != null && startLocation.getWorld() != null) {
                return startLocation.getWorld();
            }
            Location switchLocation = dataStore.getMapSwitchLocation();
            if (switchLocation != null && switchLocation.getWorld() != null) {
                return switchLocation.getWorld();
            }
        }
        if (!Bukkit.getWorlds().isEmpty()) {
            return Bukkit.getWorlds().get(0);
        }
        return null;
    }

    private boolean isDifficultyCommand(String command) {
        // Matches only these two words, so a namespaced form such as "minecraft:difficulty" does
        // not match and reaches the server unchanged.
        return "difficulty".equalsIgnoreCase(command) || "diff".equalsIgnoreCase(command);
    }

    /**
     * Null becomes "", which isDifficultyCommand rejects; at most one leading slash is removed.
     */
    private String stripSlash(String command) {
        if (command == null) {
            return "";
        }
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
