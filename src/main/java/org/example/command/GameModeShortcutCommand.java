package org.example.command;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One instance per shortcut (/gmc, /gms, /gmsp, /gma): sets the sender's game mode. Ops only.
 */
public class GameModeShortcutCommand implements CommandExecutor {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    /**
     * The mode this instance always sets; the current mode is not checked, so repeating the
     * command just sets it again.
     */
    private final GameMode gameMode;
    // Name of the mode shown in the message, for example "Creative"
    private final String modeName;

    public GameModeShortcutCommand(GameMode gameMode, String modeName) {
        this.gameMode = gameMode;
        this.modeName = modeName;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = ShortcutSender.opPlayer(sender);
        if (player == null) {
            return true;
        }

        // Any argument is refused. command.getName() is the registered name, so the usage shows it
        // even when an alias was typed.
        if (args.length != 0) {
            player.sendMessage(PREFIX + ChatColor.RED + "Usage: /" + command.getName());
            return true;
        }

        player.setGameMode(gameMode);
        player.sendMessage(PREFIX + ChatColor.GREEN + "Game mode set to " + ChatColor.YELLOW + modeName + ChatColor.GREEN + ".");
        return true;
    }
}
