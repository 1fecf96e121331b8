package org.example.command;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.example.team.TeamManager;

/**
 * /nick <name> renames the sender; /nick alone gives the own name back. The name goes through
 * TeamManager, so the team colour stays on it. Ops only.
 */
public class NickCommand implements CommandExecutor {

    private static final String PREFIX =
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    private final TeamManager teamManager;

    public NickCommand(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // opPlayer has already sent the refusal, so nothing more is said here.
        Player player = ShortcutSender.opPlayer(sender);
        if (player == null) {
            return true;
        }

        // One word at most, so a nickname cannot contain spaces.
        if (args.length > 1) {
            player.sendMessage(PREFIX + ChatColor.RED + "Usage: /nick <name>");
            return true;
        }

        // A null nickname is dropped by setPlayerNickname, which gives the own name back.
        String nickname = args.length == 1 ? args[0] : null;
        teamManager.setPlayerNickname(player.getUniqueId(), nickname);
        // Display names carry the team colour; the refresh makes other clients redraw the name.
        teamManager.updatePlayerDisplayNames();
        teamManager.refreshPlayerAppearance(player);

        // The nickname is echoed exactly as typed; no colour codes are translated here.
        if (nickname == null) {
            player.sendMessage(PREFIX + ChatColor.GREEN + "Your name has been reset.");
        } else {
            player.sendMessage(PREFIX + ChatColor.GREEN + "Your name is now " + ChatColor.YELLOW + nickname + ChatColor.GREEN + ".");
        }
        return true;
    }
}
