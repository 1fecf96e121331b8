/*
 * Runs the /fk command for players and supplies its tab completions. onCommand first rejects
 * non-player senders, then tests argument patterns in a fixed order and hands each match to a
 * team, settings, game-state, KOTH, map-vote, sidebar or inventory-view collaborator. Branches
 * ahead of the op gate either serve everyone or check op themselves, and every branch after it
 * needs op. The map load, unload, clone and delete paths work directly on world folders in the
 * server's world container and on maps.yml and map-profiles in the plugin data folder. Before
 * copying or deleting any files, they unload the map's overworld, _nether and _the_end worlds.
 */
package org.example.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.example.game.GameStateManager;
import org.example.koth.KothCommand;
import org.example.koth.KothManager;
import org.example.map.MapVoteManager;
import org.example.scoreboard.CapSidebarManager;
import org.example.team.TeamManager;

/**
 * Holds no mutable state of its own. Every call works through the injected collaborators, the
 * Bukkit server and files on disk, so separate invocations share nothing except what those
 * collaborators keep.
 */
public class FkCommand implements CommandExecutor, TabCompleter {
    /**
     * The & codes are turned into section-sign colour codes once, when the class loads, so every
     * message reuses the already translated prefix.
     */
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    private final TeamManager teamManager;
    private final FkSettingsCommand settingsCommand;
    private final GameStateManager gameStateManager;
    private final KothCommand kothCommand;
    private final KothManager kothManager;
    private final MapVoteManager mapVoteManager;
    /**
     * Optional collaborator: the scoreboard branch tests it for null and replies with an error
     * instead of calling it, while the other fields are used without a null check.
     */
    private final CapSidebarManager capSidebarManager;
    private final InvViewCommand invViewCommand;

    /**
     * Only stores the collaborators. No work is done here, so they can still be half set up as
     * long as they are ready before the first command arrives.
     */
    public FkCommand(TeamManager teamManager,
                     FkSettingsCommand settingsCommand,
                     GameStateManager gameStateManager,
                     KothCommand kothCommand,
                     KothManager kothManager,
                     MapVoteManager mapVoteManager,
                     CapSidebarManager capSidebarManager,
                     InvViewCommand invViewCommand) {
        this.teamManager = teamManager;
        this.settingsCommand = settingsCommand;
        this.gameStateManager = gameStateManager;
        this.kothCommand = kothCommand;
        this.kothManager = kothManager;
        this.mapVoteManager = mapVoteManager;
        this.capSidebarManager = capSidebarManager;
        this.invViewCommand = invViewCommand;
    }

    /**
     * Routing depends on the order of the if blocks: the first pattern that matches the argument
     * count and words handles the call and returns. Every path returns true except /fk inv, which
     * passes on the result of the inventory-view handler. As a result Bukkit never prints the
     * command's own usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch below needs a Player: for menus, the held item and teleport targets. So
        // console and command-block senders get this reply and nothing else.
        if (!(sender instanceof Player)) {
            sender.sendMessage(PREFIX + ChatColor.RED + "This command is only for players.");
            return true;
        }

        Player player = (Player) sender;

        // The bare command is open to everyone and only shows the settings menu in read-only mode.
        // The editable menu sits behind the op gate further down.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 0) {
            settingsCommand.openReadOnlySettingsMenu(player);
            return true;
        }

        // The public lines are sent to every player. The grouped admin section follows only for
        // ops, matching which branches below need op.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 1 && args[0].equalsIgnoreCase("help")) {
            player.sendMessage(PREFIX + ChatColor.YELLOW + "Available commands:");
            player.sendMessage(ChatColor.AQUA + "/fk" + ChatColor.GRAY + " - show settings menu (read-only)");
            player.sendMessage(ChatColor.AQUA + "/fk help" + ChatColor.GRAY + " - show this help");
            player.sendMessage(ChatColor.AQUA + "/fk show" + ChatColor.GRAY + " - show base limits and capture zones");
            player.sendMessage(ChatColor.AQUA + "/fk stats" + ChatColor.GRAY + " - show global player stats");
            player.sendMessage(ChatColor.AQUA + "/fk map list" + ChatColor.GRAY + " - show all maps with info");
            player.sendMessage(ChatColor.AQUA + "/fk scoreboard [on|off]" + ChatColor.GRAY + " - toggle cap scoreboard");
            if (player.isOp()) {
                player.sendMessage(ChatColor.DARK_GRAY + "--- Game ---");
                player.sendMessage(ChatColor.AQUA + "/fk start" + ChatColor.GRAY + " - start the game");
                player.sendMessage(ChatColor.AQUA + "/fk pause" + ChatColor.GRAY + " - pause the game");
                player.sendMessage(ChatColor.AQUA + "/fk resume" + ChatColor.GRAY + " - resume the game");
                player.sendMessage(ChatColor.AQUA + "/fk stop" + ChatColor.GRAY + " - stop the game");
                player.sendMessage(ChatColor.AQUA + "/fk setday <number>" + ChatColor.GRAY + " - set the current day");
                player.sendMessage(ChatColor.DARK_GRAY + "--- Settings & Teams ---");
                player.sendMessage(ChatColor.AQUA + "/fk settings" + ChatColor.GRAY + " - open game settings menu");
                player.sendMessage(ChatColor.AQUA + "/fk team" + ChatColor.GRAY + " - open team management menu");
                player.sendMessage(ChatColor.DARK_GRAY + "--- Map ---");
                player.sendMessage(ChatColor.AQUA + "/fk map" + ChatColor.GRAY + " - start or open map vote GUI");
                player.sendMessage(ChatColor.AQUA + "/fk map list" + ChatColor.GRAY + " - list all configured maps");
                player.sendMessage(ChatColor.AQUA + "/fk map switch <map> [player|all]" + ChatColor.GRAY + " - switch map and teleport targets");
                player.sendMessage(ChatColor.AQUA + "/fk map timer <seconds>" + ChatColor.GRAY + " - set map vote timer duration");
                player.sendMessage(ChatColor.AQUA + "/fk map clone <map> [newname]" + ChatColor.GRAY + " - clone a map and its config");
                player.sendMessage(ChatColor.AQUA + "/fk map load <map>" + ChatColor.GRAY + " - load a world into memory");
                player.sendMessage(ChatColor.AQUA + "/fk map load list" + ChatColor.GRAY + " - list all currently loaded worlds");
                player.sendMessage(ChatColor.AQUA + "/fk map unload <map>" + ChatColor.GRAY + " - unload a world from memory");
                player.sendMessage(ChatColor.AQUA + "/fk map delete <map>" + ChatColor.GRAY + " - permanently delete a map");
                player.sendMessage(ChatColor.DARK_GRAY + "--- KOTH ---");
                player.sendMessage(ChatColor.AQUA + "/fk koth" + ChatColor.GRAY + " - open KOTH settings menu");
                player.sendMessage(ChatColor.AQUA + "/fk koth start" + ChatColor.GRAY + " - force start KOTH");
                player.sendMessage(ChatColor.AQUA + "/fk koth stop" + ChatColor.GRAY + " - stop KOTH");
                player.sendMessage(ChatColor.DARK_GRAY + "--- Items & Players ---");
                player.sendMessage(ChatColor.AQUA + "/fk inv <player>" + ChatColor.GRAY + " - view and manage a player's inventory live");
                player.sendMessage(ChatColor.AQUA + "/fk item rename <name>" + ChatColor.GRAY + " - rename held item");
                player.sendMessage(ChatColor.AQUA + "/fk item enchant <enchant> <level>" + ChatColor.GRAY + " - enchant held item");
                player.sendMessage(ChatColor.AQUA + "/fk creeper <0-100>" + ChatColor.GRAY + " - set charged creeper spawn chance");
                player.sendMessage(ChatColor.DARK_GRAY + "--- Shortcuts ---");
                player.sendMessage(ChatColor.AQUA + "/heal [player|all]" + ChatColor.GRAY + " - heal targets");
                player.sendMessage(ChatColor.AQUA + "/feed [player|all]" + ChatColor.GRAY + " - feed targets");
                player.sendMessage(ChatColor.AQUA + "/tpall" + ChatColor.GRAY + " - teleport all players to you");
                player.sendMessage(ChatColor.AQUA + "/gmc, /gms, /gmsp, /gma" + ChatColor.GRAY + " - gamemode shortcuts");
                player.sendMessage(ChatColor.AQUA + "/nick <name>" + ChatColor.GRAY + " - rename yourself");
                player.sendMessage(ChatColor.AQUA + "/skin <name>" + ChatColor.GRAY + " - copy another player's skin");
                player.sendMessage(ChatColor.AQUA + "/fly" + ChatColor.GRAY + " - toggle flight");
            }
            return true;
        }

        // Needs no op check: it only shows the caller the base bounds and capture zones with
        // particles.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 1 && args[0].equalsIgnoreCase("show")) {
            teamManager.showBaseBoundsWithParticles(player);
            return true;
        }

        if (command.getName().equalsIgnoreCase("fk") && args.length == 1 && args[0].equalsIgnoreCase("stats")) {
            settingsCommand.openGlobalStatsMenu(player);
            return true;
        }

        // Open to all players. It takes one or two arguments, and any other second word than on or
        // off, in any case, gets the usage reply.
        if (command.getName().equalsIgnoreCase("fk") && args.length >= 1 && args[0].equalsIgnoreCase("scoreboard")) {
            if (capSidebarManager == null) {
                player.sendMessage(PREFIX + ChatColor.RED + "Scoreboard system is not available.");
                return true;
            }
            // Set on every path that reaches the confirmation message, so the reply always states
            // the sidebar's resulting state.
            boolean state;
            if (args.length == 1) {
                // With no second argument toggle decides the new state, and its return value is
                // what the confirmation reports.
                state = capSidebarManager.toggle(player);
            } else if (args[1].equalsIgnoreCase("on")) {
                capSidebarManager.setEnabled(player, true);
                state = true;
            } else if (args[1].equalsIgnoreCase("off")) {
                capSidebarManager.setEnabled(player, false);
                state = false;
            } else {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk scoreboard [on|off]");
                return true;
            }
            player.sendMessage(PREFIX + ChatColor.GREEN + "Cap scoreboard is now " + (state ? ChatColor.YELLOW + "enabled" : ChatColor.YELLOW + "disabled") + ChatColor.GREEN + ".");
            return true;
        }

        // Accepts exactly two arguments. A non-numeric value such as "abc" fails Integer.parseInt
        // and ends in the usage reply.
        if (command.getName().equalsIgnoreCase("fk") && args.length >= 1 && args[0].equalsIgnoreCase("creeper")) {
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                return true;
            }
            if (args.length != 2) {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk creeper <0-100>");
                return true;
            }
            try {
                int requested = Integer.parseInt(args[1]);
                // The message shows the value the setter returns, not the parsed one. Any
                // adjustment the settings code makes to the request is therefore what the op sees.
                int applied = settingsCommand.setChargedCreeperSpawnChance(requested);
                player.sendMessage(PREFIX + ChatColor.GREEN + "Charged creeper spawn chance set to " + ChatColor.YELLOW + applied + ChatColor.GREEN + "%.");
            } catch (NumberFormatException exception) {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk creeper <0-100>");
            }
            return true;
        }

        // Needs at least a second word. The held-item check runs before that word is read, so even
        // an unknown sub-action with an empty hand gets the hold-an-item reply first.
        if (command.getName().equalsIgnoreCase("fk") && args.length >= 2 && args[0].equalsIgnoreCase("item")) {
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                return true;
            }
            // Air, null or a null type all count as an empty hand, since there is no item meta to
            // edit.
            ItemStack item = player.getItemInHand();
            if (item == null || item.getType() == null || item.getType() == Material.AIR) {
                player.sendMessage(PREFIX + ChatColor.RED + "Hold an item in your hand first.");
                return true;
            }

            // Everything after "rename" forms the name, so names with spaces need no quotes.
            if (args[1].equalsIgnoreCase("rename")) {
                if (args.length < 3) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk item rename <name>");
                    return true;
                }
                // Joins the words from the third argument on with single spaces. For example, "/fk
                // item rename &cFire Sword" gives "&cFire Sword", and after colour translation
                // that is a red "Fire Sword".
                StringBuilder nameBuilder = new StringBuilder();
                for (int i = 2; i < args.length; i++) {
                    if (i > 2) {
                        nameBuilder.append(' ');
                    }
                    nameBuilder.append(args[i]);
                }
                ItemMeta meta = item.getItemMeta();
                if (meta == null) {
                    player.sendMessage(PREFIX + ChatColor.RED + "This item cannot be renamed.");
                    return true;
                }
                // The & colour codes are translated here, so ops can colour item names with the
                // same notation as the prefix.
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', nameBuilder.toString()));
                item.setItemMeta(meta);
                // getItemMeta gives a copy. The meta is written back with setItemMeta and the
                // stack is then put back in the hand, so the change takes effect on the item the
                // player holds.
                player.setItemInHand(item);
                player.sendMessage(PREFIX + ChatColor.GREEN + "Item renamed.");
                return true;
            }

            // Exactly four arguments are needed: the action, the enchantment name and the level.
            // Extra words get the usage reply instead of being ignored.
            if (args[1].equalsIgnoreCase("enchant")) {
                if (args.length != 4) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk item enchant <enchant> <level>");
                    return true;
                }
                // Accepts Bukkit constant names or common names such as "sharpness". An
                // unrecognised name is reported before the level is parsed.
                Enchantment enchant = resolveEnchantment(args[2]);
                if (enchant == null) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Unknown enchantment: " + args[2]);
                    return true;
                }
                try {
                    int level = Integer.parseInt(args[3]);
                    ItemMeta meta = item.getItemMeta();
                    if (meta == null) {
                        player.sendMessage(PREFIX + ChatColor.RED + "This item cannot be enchanted.");
                        return true;
                    }
                    // The true flag lifts the level restriction, so a request like "/fk item
                    // enchant sharpness 10" is applied as level 10 and is not capped at the
                    // vanilla maximum.
                    meta.addEnchant(enchant, level, true);
                    item.setItemMeta(meta);
                    player.setItemInHand(item);
                    player.sendMessage(PREFIX + ChatColor.GREEN + "Item enchanted with " + ChatColor.YELLOW + enchant.getName() + " " + level + ChatColor.GREEN + ".");
                } catch (NumberFormatException exception) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk item enchant <enchant> <level>");
                }
                return true;
            }

            player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk item rename <name> | /fk item enchant <enchant> <level>");
            return true;
        }

        // The bare map subcommand does two things. While a vote runs, any player can open the vote
        // menu. With no vote running, only an op can start one.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 1 && args[0].equalsIgnoreCase("map")) {
            if (mapVoteManager.isVoteActive()) {
                mapVoteManager.openVoteMenu(player);
                return true;
            }
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                return true;
            }
            mapVoteManager.startVote(player);
            return true;
        }

        // The map list is read-only and open to everyone, which is why it comes before the op
        // gate.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 2 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("list")) {
            mapVoteManager.openMapListMenu(player);
            return true;
        }

        // Delete, unload, load and clone are checked ahead of the op gate, but each one checks op
        // itself before touching worlds or files.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("delete")) {
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                return true;
            }
            deleteMap(player, args[2]);
            return true;
        }

        if (command.getName().equalsIgnoreCase("fk") && args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("unload")) {
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                return true;
            }
            unloadMap(player, args[2]);
            return true;
        }

        // The list keyword is tested before the name is treated as a world folder, so "/fk map
        // load list" always lists the loaded worlds. A folder named list cannot be loaded through
        // this path.
        if (command.getName().equalsIgnoreCase("fk") && args.length >= 2 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("load")) {
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                return true;
            }
            if (args.length == 2) {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk map load <map> | /fk map load list");
                return true;
            }
            if (args[2].equalsIgnoreCase("list")) {
                listLoadedWorlds(player);
                return true;
            }
            loadMap(player, args[2]);
            return true;
        }

        // The progress message is sent before cloneMap starts. cloneMap runs synchronously and
        // reports each step itself.
        if (command.getName().equalsIgnoreCase("fk") && args.length >= 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("clone")) {
            if (!player.isOp()) {
                player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                return true;
            }
            String sourceMap = args[2];
            // The new name is optional. When it is missing, cloneMap picks a numbered name through
            // resolveCloneName.
            String destMap = args.length >= 4 ? args[3] : null;
            player.sendMessage(PREFIX + ChatColor.YELLOW + "Loading, cloning map...");
            cloneMap(player, sourceMap, destMap);
            return true;
        }


        // Handled before the op gate, so the op check below does not apply to it. Whatever
        // permission handling exists is up to the inventory-view handler, whose result is returned
        // as is.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 2 && args[0].equalsIgnoreCase("inv")) {
            return invViewCommand.handle(player, args);
        }

        // Op gate: every branch after this point is admin-only. A non-op who types an unknown
        // subcommand gets this reply rather than the usage list.
        if (!player.isOp()) {
            player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
            return true;
        }

        // Single-word admin actions. A word not matched here falls through to the multi-word
        // branches and finally to the usage reply.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 1) {
            if (args[0].equalsIgnoreCase("team")) {
                teamManager.openTeamListMenu(player);
                return true;
            }
            if (args[0].equalsIgnoreCase("settings")) {
                settingsCommand.openSettingsMenu(player);
                return true;
            }
            if (args[0].equalsIgnoreCase("koth")) {
                kothCommand.openKothMenu(player);
                return true;
            }
            if (args[0].equalsIgnoreCase("start")) {
                gameStateManager.start(player);
                return true;
            }
            if (args[0].equalsIgnoreCase("pause")) {
                gameStateManager.pause();
                return true;
            }
            if (args[0].equalsIgnoreCase("resume")) {
                gameStateManager.resume();
                return true;
            }
            if (args[0].equalsIgnoreCase("stop")) {
                gameStateManager.stop();
                return true;
            }
        }

        // The checks run in order and stop at the first failure: KOTH enabled, not already active,
        // a zone centre with a positive radius, and at least one reward. Only then is the forced
        // start called.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 2 && args[0].equalsIgnoreCase("koth") && args[1].equalsIgnoreCase("start")) {
            if (!kothManager.isEnabled()) {
                player.sendMessage(PREFIX + ChatColor.RED + "KOTH is not enabled!");
                return true;
            }
            if (kothManager.isActive()) {
                player.sendMessage(PREFIX + ChatColor.RED + "KOTH is already active!");
                return true;
            }
            if (kothManager.getZoneCenter() == null || kothManager.getZoneRadius() <= 0) {
                player.sendMessage(PREFIX + ChatColor.RED + "KOTH zone is not set!");
                return true;
            }
            if (kothManager.getRewardItems().isEmpty()) {
                player.sendMessage(PREFIX + ChatColor.RED + "No KOTH rewards configured!");
                return true;
            }
            // The confirmation is sent right after forceStartKoth returns, so it reports the call,
            // not a later outcome of the KOTH itself.
            kothManager.forceStartKoth();
            player.sendMessage(PREFIX + ChatColor.GREEN + "KOTH started manually!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("fk") && args.length == 2 && args[0].equalsIgnoreCase("koth") && args[1].equalsIgnoreCase("stop")) {
            if (!kothManager.isActive()) {
                player.sendMessage(PREFIX + ChatColor.RED + "KOTH is not active!");
                return true;
            }
            kothManager.stopKoth();
            player.sendMessage(PREFIX + ChatColor.GREEN + "KOTH stopped!");
            return true;
        }

        // A non-numeric day ends in the usage reply, and in that case neither the day nor KOTH is
        // touched.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 2 && args[0].equalsIgnoreCase("setday")) {
            try {
                int day = Integer.parseInt(args[1]);
                settingsCommand.setDayFromCommand(player, day);
                // Runs after the day is set, so the KOTH check sees the day that was just applied.
                // For example, "/fk setday 4" sets day 4 and then lets KOTH start if its rules fit
                // day 4.
                kothManager.startKothIfApplicable(day);
            } catch (NumberFormatException exception) {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk setday <number>");
            }
            return true;
        }

        // Takes a map plus an optional target. With no target only the caller switches, "all"
        // takes every online player, and any other word must be an exact online player name.
        if (command.getName().equalsIgnoreCase("fk") && args.length >= 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("switch")) {
            // More than four arguments is rejected, so a stray extra word is not silently dropped.
            if (args.length > 4) {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk map switch <map> [player|all]");
                return true;
            }
            String requestedMap = args[2];
            List<Player> targets = new ArrayList<Player>();
            if (args.length == 3) {
                targets.add(player);
            } else if ("all".equalsIgnoreCase(args[3])) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online != null && online.isOnline()) {
                        targets.add(online);
                    }
                }
            } else {
                // getPlayerExact needs the full name, so "/fk map switch fk2 Ste" does not match a
                // player called Steve.
                Player target = Bukkit.getPlayerExact(args[3]);
                if (target == null || !target.isOnline()) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Player not found: " + args[3]);
                    return true;
                }
                targets.add(target);
            }
            // The caller is passed as well as the targets, so the map-vote manager can report back
            // to whoever ran the command.
            mapVoteManager.switchMapForPlayers(requestedMap, targets, player);
            return true;
        }

        // Accepts only "/fk map timer <seconds>". The manager's return value is what gets
        // reported, the same pattern as the creeper chance.
        if (command.getName().equalsIgnoreCase("fk") && args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("timer")) {
            try {
                int seconds = Integer.parseInt(args[2]);
                int applied = mapVoteManager.setVoteDurationSeconds(seconds);
                player.sendMessage(PREFIX + ChatColor.GREEN + "Map vote timer set to " + ChatColor.YELLOW + applied + ChatColor.GREEN + " seconds.");
            } catch (NumberFormatException exception) {
                player.sendMessage(PREFIX + ChatColor.RED + "Usage: /fk map timer <seconds>");
            }
            return true;
        }

        // Reached by ops whose arguments match no branch above, for example "/fk map timer" with
        // no number, or a wrong argument count for a known word.
        player.sendMessage(PREFIX + ChatColor.YELLOW + "Usage: /fk, /fk help, /fk show, /fk stats, /fk team, /fk settings, /fk koth, /fk koth start, /fk koth stop, /fk setday <number>, /fk start, /fk pause, /fk resume, /fk stop, /fk map, /fk map list, /fk map switch <map> [player|all], /fk map timer <seconds>, /fk map clone <map> [newname], /fk map load <map>, /fk map load list, /fk map unload <map>, /fk map delete <map>, /fk inv <player>");
        return true;
    }

    /**
     * Suggests by case-insensitive prefix match: the typed word is lowercased and each candidate
     * is kept when it starts with it. An empty word therefore gets every candidate for that
     * position, and any position without a rule gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("fk")) {
            return Collections.emptyList();
        }

        // The first-word list is the same for ops and non-ops, so players are also shown admin
        // words they cannot run.
        if (args.length == 1) {
            List<String> completions = new ArrayList<String>();
            String input = args[0].toLowerCase();
            if ("team".startsWith(input)) {
                completions.add("team");
            }
            if ("settings".startsWith(input)) {
                completions.add("settings");
            }
            if ("koth".startsWith(input)) {
                completions.add("koth");
            }
            if ("start".startsWith(input)) {
                completions.add("start");
            }
            if ("pause".startsWith(input)) {
                completions.add("pause");
            }
            if ("resume".startsWith(input)) {
                completions.add("resume");
            }
            if ("stop".startsWith(input)) {
                completions.add("stop");
            }
            if ("show".startsWith(input)) {
                completions.add("show");
            }
            if ("stats".startsWith(input)) {
                completions.add("stats");
            }
            if ("setday".startsWith(input)) {
                completions.add("setday");
            }
            if ("map".startsWith(input)) {
                completions.add("map");
            }
            if ("item".startsWith(input)) {
                completions.add("item");
            }
            if ("scoreboard".startsWith(input)) {
                completions.add("scoreboard");
            }
            if ("creeper".startsWith(input)) {
                completions.add("creeper");
            }
            if ("help".startsWith(input)) {
                completions.add("help");
            }
            if ("inv".startsWith(input)) {
                completions.add("inv");
            }
            return completions;
        }

        // Player names are compared lowercased but added with their real case, so typing "ste" can
        // suggest "Steve".
        if (args.length == 2 && args[0].equalsIgnoreCase("inv")) {
            List<String> completions = new ArrayList<String>();

            String input = args[1].toLowerCase();

            for (Player online : Bukkit.getOnlinePlayers()) {

                if (online.getName().toLowerCase().startsWith(input)) {
                    completions.add(online.getName());
                }

            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("item")) {
            List<String> completions = new ArrayList<String>();
            String input = args[1].toLowerCase();
            if ("rename".startsWith(input)) {
                completions.add("rename");
            }
            if ("enchant".startsWith(input)) {
                completions.add("enchant");
            }
            return completions;
        }

        // Offers the Bukkit constant names first and then the lowercase common names. The contains
        // check skips an alias only when the exact same string is already in the list.
        if (args.length == 3 && args[0].equalsIgnoreCase("item") && args[1].equalsIgnoreCase("enchant")) {
            List<String> completions = new ArrayList<String>();
            String input = args[2].toLowerCase();
            for (String enchantName : ENCHANT_COMPLETIONS) {
                if (enchantName.toLowerCase().startsWith(input)) {
                    completions.add(enchantName);
                }
            }
            // getEnchantAliases builds a new list on each call, so every completion here makes a
            // fresh list.
            for (String enchantAlias : getEnchantAliases()) {
                if (enchantAlias.toLowerCase().startsWith(input) && !completions.contains(enchantAlias)) {
                    completions.add(enchantAlias);
                }
            }
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("scoreboard")) {
            List<String> completions = new ArrayList<String>();
            String input = args[1].toLowerCase();
            if ("on".startsWith(input)) {
                completions.add("on");
            }
            if ("off".startsWith(input)) {
                completions.add("off");
            }
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("creeper")) {
            List<String> completions = new ArrayList<String>();
            String input = args[1].toLowerCase();
            // Fixed quarter steps are offered as hints. Any other whole number can still be typed,
            // and the settings code decides what is applied.
            if ("0".startsWith(input)) { completions.add("0"); }
            if ("25".startsWith(input)) { completions.add("25"); }
            if ("50".startsWith(input)) { completions.add("50"); }
            if ("75".startsWith(input)) { completions.add("75"); }
            if ("100".startsWith(input)) { completions.add("100"); }
            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("map")) {
            List<String> completions = new ArrayList<String>();
            String input = args[1].toLowerCase();
            if ("list".startsWith(input)) {
                completions.add("list");
            }
            if ("switch".startsWith(input)) {
                completions.add("switch");
            }
            if ("timer".startsWith(input)) {
                completions.add("timer");
            }
            if ("clone".startsWith(input)) {
                completions.add("clone");
            }
            if ("delete".startsWith(input)) {
                completions.add("delete");
            }
            if ("unload".startsWith(input)) {
                completions.add("unload");
            }
            if ("load".startsWith(input)) {
                completions.add("load");
            }
            return completions;
        }

        // Suggests the list keyword and any world folder that is not loaded yet, so names already
        // in memory are left out.
        if (args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("load")) {
            List<String> completions = new ArrayList<String>();
            String input = args[2].toLowerCase();
            if ("list".startsWith(input)) {
                completions.add("list");
            }
            File worldContainer = Bukkit.getWorldContainer();
            File[] worldFolders = worldContainer.listFiles();
            if (worldFolders != null) {
                for (File folder : worldFolders) {
                    // A folder only counts as a world when it contains level.dat, the same test
                    // loadMap uses before loading.
                    if (folder.isDirectory() && new File(folder, "level.dat").exists()) {
                        String folderName = folder.getName();
                        // Bukkit.getWorld returns null for a folder that is not loaded, and only
                        // those names are suggested.
                        if (Bukkit.getWorld(folderName) == null && folderName.toLowerCase().startsWith(input)) {
                            completions.add(folderName);
                        }
                    }
                }
            }
            return completions;
        }

        // Switch, delete and clone suggest the names configured for the map vote. Unload uses the
        // loaded worlds instead, because it works on whatever is in memory.
        if (args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("switch")) {
            List<String> completions = new ArrayList<String>();
            String input = args[2].toLowerCase();
            for (String mapName : mapVoteManager.getConfiguredMapNames()) {
                if (mapName.toLowerCase().startsWith(input)) {
                    completions.add(mapName);
                }
            }
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("delete")) {
            List<String> completions = new ArrayList<String>();
            String input = args[2].toLowerCase();
            for (String mapName : mapVoteManager.getConfiguredMapNames()) {
                if (mapName.toLowerCase().startsWith(input)) {
                    completions.add(mapName);
                }
            }
            return completions;
        }

        // Lists every loaded world whose name matches the typed prefix.
        if (args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("unload")) {
            List<String> completions = new ArrayList<String>();
            String input = args[2].toLowerCase();
            for (World w : Bukkit.getWorlds()) {
                if (w.getName().toLowerCase().startsWith(input)) {
                    completions.add(w.getName());
                }
            }
            return completions;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("clone")) {
            List<String> completions = new ArrayList<String>();
            String input = args[2].toLowerCase();
            for (String mapName : mapVoteManager.getConfiguredMapNames()) {
                if (mapName.toLowerCase().startsWith(input)) {
                    completions.add(mapName);
                }
            }
            return completions;
        }

        // The current duration is offered first so it is easy to keep or tweak, followed by the
        // fixed presets.
        if (args.length == 3 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("timer")) {
            List<String> completions = new ArrayList<String>();
            String input = args[2].toLowerCase();
            // Built from the manager's current value. For example, a 45-second timer gives "45" as
            // the first suggestion when the input is empty or starts with "4".
            String current = String.valueOf(mapVoteManager.getVoteDurationSeconds());
            if (current.startsWith(input)) {
                completions.add(current);
            }
            if ("60".startsWith(input)) {
                completions.add("60");
            }
            if ("90".startsWith(input)) {
                completions.add("90");
            }
            if ("120".startsWith(input)) {
                completions.add("120");
            }
            return completions;
        }

        // At the fourth position of switch, "all" is offered ahead of the online player names,
        // matching the order in which onCommand resolves the target.
        if (args.length == 4 && args[0].equalsIgnoreCase("map") && args[1].equalsIgnoreCase("switch")) {
            List<String> completions = new ArrayList<String>();
            String input = args[3].toLowerCase();
            if ("all".startsWith(input)) {
                completions.add("all");
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getName().toLowerCase().startsWith(input)) {
                    completions.add(online.getName());
                }
            }
            return completions;
        }

        // Only the two KOTH actions that onCommand knows are offered after the koth word.
        if (args.length == 2 && args[0].equalsIgnoreCase("koth")) {
            List<String> completions = new ArrayList<String>();
            String input = args[1].toLowerCase();
            if ("start".startsWith(input)) completions.add("start");
            if ("stop".startsWith(input)) completions.add("stop");
            return completions;
        }
        return Collections.emptyList();
    }

    /**
     * Loads an existing world folder into memory. The checks stop at the first failure: already
     * loaded, no folder, then no level.dat. Only then is the world created from disk.
     */
    private void loadMap(Player player, String mapName) {
        if (Bukkit.getWorld(mapName) != null) {
            player.sendMessage(PREFIX + ChatColor.RED + "World \"" + mapName + "\" is already loaded.");
            return;
        }
        File worldContainer = Bukkit.getWorldContainer();
        // The map name is used directly as a folder name in the world container, so it must match
        // the folder's spelling on disk.
        File worldFolder = new File(worldContainer, mapName);
        if (!worldFolder.exists() || !worldFolder.isDirectory()) {
            player.sendMessage(PREFIX + ChatColor.RED + "No world folder found for \"" + mapName + "\".");
            return;
        }
        // A folder without level.dat is rejected, the same test tab completion uses to list
        // loadable folders.
        if (!new File(worldFolder, "level.dat").exists()) {
            player.sendMessage(PREFIX + ChatColor.RED + "The folder \"" + mapName + "\" does not appear to be a valid world (missing level.dat).");
            return;
        }
        // Nettoie le session.lock avant de charger
        File sessionLock = new File(worldFolder, "session.lock");
        // The return value of delete is not checked. If the lock cannot be removed, loading still
        // goes ahead.
        if (sessionLock.exists()) sessionLock.delete();

        player.sendMessage(PREFIX + ChatColor.YELLOW + "Loading world \"" + mapName + "\"...");
        // A WorldCreator with only a name opens the existing folder and uses default creator
        // settings for anything not stored there. A null result is reported as a failure.
        World loaded = Bukkit.createWorld(new WorldCreator(mapName));
        if (loaded != null) {
            player.sendMessage(PREFIX + ChatColor.GREEN + "World \"" + mapName + "\" loaded successfully.");
        } else {
            player.sendMessage(PREFIX + ChatColor.RED + "Failed to load world \"" + mapName + "\".");
        }
    }

    /**
     * Lists every loaded world with its player count and environment name, for example "  - fk2 |
     * players: 3 | env: NORMAL".
     */
    private void listLoadedWorlds(Player player) {
        List<World> worlds = Bukkit.getWorlds();
        player.sendMessage(PREFIX + ChatColor.YELLOW + "Loaded worlds (" + worlds.size() + "):");
        for (World world : worlds) {
            // Counts only the players who are in that world at this moment.
            int players = world.getPlayers().size();
            player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.AQUA + world.getName()
                    + ChatColor.GRAY + " | players: " + ChatColor.WHITE + players
                    + ChatColor.GRAY + " | env: " + ChatColor.WHITE + world.getEnvironment().name());
        }
    }

    /**
     * Unloads one world by name. The main world is refused, players still inside are moved out,
     * and the world is saved before the unload.
     */
    private void unloadMap(Player player, String mapName) {
        World world = Bukkit.getWorld(mapName);
        if (world == null) {
            player.sendMessage(PREFIX + ChatColor.RED + "World \"" + mapName + "\" is not loaded.");
            return;
        }
        // Évite de décharger le monde principal
        if (Bukkit.getWorlds().get(0).equals(world)) {
            // Bukkit.getWorlds lists the main world first, so comparing against index 0 is how the
            // main world is recognised and protected.
            player.sendMessage(PREFIX + ChatColor.RED + "Cannot unload the default world.");
            return;
        }
        // Téléporte les joueurs restants vers le monde par défaut
        World fallback = Bukkit.getWorlds().get(0);
        // Players are sent to the main world's spawn, because that world is never unloaded by this
        // method.
        Location fallbackLoc = fallback.getSpawnLocation();
        // Iterates over a copy of the player list, because each teleport takes a player out of the
        // world that is being read.
        for (Player online : new java.util.ArrayList<>(world.getPlayers())) {
            online.teleport(fallbackLoc);
            online.sendMessage(PREFIX + ChatColor.YELLOW + "The map \"" + mapName + "\" is being unloaded, you have been teleported.");
        }
        // Sauvegarde avant de décharger
        world.save();
        // A false result is reported. The world is then still loaded, and the players teleported
        // above stay in the main world.
        boolean success = Bukkit.unloadWorld(world, true);
        if (success) {
            player.sendMessage(PREFIX + ChatColor.GREEN + "World \"" + mapName + "\" unloaded successfully.");
        } else {
            player.sendMessage(PREFIX + ChatColor.RED + "Failed to unload world \"" + mapName + "\". It may still have players or be protected.");
        }
    }

    /**
     * Copies one configured map under a new name. The order is: resolve the names, add the new
     * name to maps.yml, unload the source's three dimensions, copy the overworld, nether and end
     * folders, then copy the map profile with the world name changed. The source must be listed in
     * maps.yml. Folders and the profile are optional, and each one that is missing is skipped with
     * a note.
     */
    private void cloneMap(Player player, String sourceMap, String destName) {
        // --- Résolution des fichiers plugin ---
        org.bukkit.plugin.java.JavaPlugin plugin =
                org.bukkit.plugin.java.JavaPlugin.getProvidingPlugin(this.getClass());
        // getProvidingPlugin finds the plugin whose class loader loaded this class. Its data
        // folder holds maps.yml and map-profiles.
        File pluginFolder = plugin.getDataFolder();

        // --- Vérification existence source dans maps.yml ---
        File mapYml = new File(pluginFolder, "maps.yml");
        // Without maps.yml there is nothing to check names against, so the clone stops before
        // touching any world.
        if (!mapYml.exists()) {
            player.sendMessage(PREFIX + ChatColor.RED + "maps.yml not found in plugin folder.");
            return;
        }

        org.bukkit.configuration.file.YamlConfiguration mapConfig =
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(mapYml);
        // getStringList returns an empty list when the key is missing, and then no source can be
        // found and the clone stops.
        List<String> mapList = mapConfig.getStringList("maps");

        boolean sourceFound = false;
        for (String m : mapList) {
            // The source must already be listed in maps.yml. The match ignores case, and the
            // stored spelling is used from here on, so the folder and profile paths match it.
            if (m.equalsIgnoreCase(sourceMap)) { sourceMap = m; sourceFound = true; break; }
        }
        // The error shows the name as the player typed it, because no stored spelling was found.
        if (!sourceFound) {
            player.sendMessage(PREFIX + ChatColor.RED + "Source map \"" + sourceMap + "\" not found in maps.yml.");
            return;
        }

        // --- Résolution du nom de destination ---
        if (destName == null || destName.trim().isEmpty()) {
            // A blank or missing name is replaced with the first free numbered name. For example,
            // cloning fk3 can give fk1 if neither the list nor map-profiles has that name yet.
            destName = resolveCloneName(sourceMap, mapList, pluginFolder);
        }

        // Vérifier que destName n'existe pas déjà dans maps.yml
        for (String m : mapList) {
            // Compared ignoring case, so "FK4" is refused when "fk4" is already listed, whether
            // the name was typed or generated.
            if (m.equalsIgnoreCase(destName)) {
                player.sendMessage(PREFIX + ChatColor.RED + "A map named \"" + destName + "\" already exists in maps.yml.");
                return;
            }
        }

        // --- Mise à jour maps.yml ---
        mapList.add(destName);
        // The new name is saved to maps.yml before any folder is copied. If the save fails the
        // clone stops, and no world has been unloaded or copied yet.
        mapConfig.set("maps", mapList);
        try {
            mapConfig.save(mapYml);
        } catch (IOException e) {
            player.sendMessage(PREFIX + ChatColor.RED + "Error while saving maps.yml: " + e.getMessage());
            return;
        }


        // --- Décharger tous les mondes associés à la source ---
        String[] suffixes = { "", "_nether", "_the_end" };
        // The three suffixes are the folder names the server uses for a world's overworld, nether
        // and end, so every dimension of the source is flushed before its files are read.
        for (String suffix : suffixes) {
            World loadedWorld = Bukkit.getWorld(sourceMap + suffix);
            if (loadedWorld != null) {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Saving and unloading \"" + sourceMap + suffix + "\"...");
                // As in unloadMap, players are sent to the main world's spawn before their world
                // goes away.
                World fallback = Bukkit.getWorlds().get(0);
                Location fallbackLoc = fallback.getSpawnLocation();
                for (Player online : new java.util.ArrayList<>(loadedWorld.getPlayers())) {
                    online.teleport(fallbackLoc);
                    online.sendMessage(PREFIX + ChatColor.YELLOW + "Temporarily teleported for map cloning.");
                }
                // The world is saved and then unloaded with saving turned on, so its region files
                // on disk are complete and no longer in use while the copy reads them.
                loadedWorld.save();
                Bukkit.unloadWorld(loadedWorld, true);
            }
        }

        // The flags record which copies succeeded, so the final summary lists only what was
        // actually created.
        File worldContainer = Bukkit.getWorldContainer();
        boolean overworldCopied = false;
        boolean netherCopied    = false;
        boolean endCopied       = false;

        // --- Copie du monde Overworld ---
        File sourceWorld = new File(worldContainer, sourceMap);
        File destWorld   = new File(worldContainer, destName);
        // A source without an overworld folder is not an error. The clone goes on with whatever
        // nether, end or profile exists.
        if (sourceWorld.exists() && sourceWorld.isDirectory()) {
            // An existing destination folder is never overwritten. It is kept as it is and the
            // copy is skipped.
            if (destWorld.exists()) {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Folder \"" + destName + "\" already exists, skipped.");
            } else {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Copying world folder...");
                try {
                    // copyDirectory skips every uid.dat, so the clone does not carry the source
                    // world's UID.
                    copyDirectory(sourceWorld, destWorld);
                    // A session.lock copied from the source is removed, so the new folder does not
                    // start out holding the source's lock file.
                    File sessionLock = new File(destWorld, "session.lock");
                    if (sessionLock.exists()) sessionLock.delete();
                    overworldCopied = true;
                } catch (IOException e) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Error copying world folder: " + e.getMessage());
                    // Only an overworld copy error stops the clone, and the clone name saved above
                    // is taken out again. Nether and end copy errors are reported, and cloning
                    // carries on.
                    mapList.remove(destName);
                    // The name is taken out of the list and saved again. A failure of that second
                    // save is ignored, because the copy error has already been reported.
                    mapConfig.set("maps", mapList);
                    try { mapConfig.save(mapYml); } catch (IOException ignored) { }
                    return;
                }
            }
        } else {
            // Only a note: the clone continues with the nether, end and profile steps.
            player.sendMessage(PREFIX + ChatColor.YELLOW + "No folder \"" + sourceMap + "\" found at server root, skipped.");
        }

        // --- Copie du monde Nether ---
        File sourceNether = new File(worldContainer, sourceMap + "_nether");
        File destNether   = new File(worldContainer, destName + "_nether");
        // Same pattern as the overworld, except that a copy error here is reported and the clone
        // goes on.
        if (sourceNether.exists() && sourceNether.isDirectory()) {
            if (destNether.exists()) {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Nether folder already exists, skipped.");
            } else {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Copying nether folder...");
                try {
                    copyDirectory(sourceNether, destNether);
                    File sessionLock = new File(destNether, "session.lock");
                    if (sessionLock.exists()) sessionLock.delete();
                    netherCopied = true;
                } catch (IOException e) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Error copying nether folder: " + e.getMessage());
                }
            }
        }

        // --- Copie du monde End ---
        File sourceEnd = new File(worldContainer, sourceMap + "_the_end");
        File destEnd   = new File(worldContainer, destName + "_the_end");
        if (sourceEnd.exists() && sourceEnd.isDirectory()) {
            if (destEnd.exists()) {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "End folder already exists, skipped.");
            } else {
                player.sendMessage(PREFIX + ChatColor.YELLOW + "Copying end folder...");
                try {
                    copyDirectory(sourceEnd, destEnd);
                    File sessionLock = new File(destEnd, "session.lock");
                    if (sessionLock.exists()) sessionLock.delete();
                    endCopied = true;
                } catch (IOException e) {
                    player.sendMessage(PREFIX + ChatColor.RED + "Error copying end folder: " + e.getMessage());
                }
            }
        }

        // --- Copie ET ADAPTATION du profil ---
        File profilesDir = new File(pluginFolder, "map-profiles");
        // The profile file is named after the map, so the source spelling taken from maps.yml has
        // to match the file name on disk.
        File sourceProfile = new File(profilesDir, sourceMap + ".yml");
        File destProfile   = new File(profilesDir, destName + ".yml");
        boolean profileCopied = false;

        // A missing profile is only noted in the summary, and the clone still reports completion.
        if (sourceProfile.exists()) {
            try {
                // Creates map-profiles if needed, before the destination profile is written.
                profilesDir.mkdirs();

                // Lire le fichier source brut (String) pour conserver commentaires et mise en forme
                StringBuilder content = new StringBuilder();
                // The profile is read as raw UTF-8 text line by line, with each line ended by a
                // newline. Comments and layout are kept, and any Windows line endings come out as
                // plain newlines.
                try (java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(new java.io.FileInputStream(sourceProfile), "UTF-8")
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                }

                // The replacement below changes only values that are exactly the source name at
                // the end of a line after "key:" and whitespace. For a source fk3 and destination
                // fk4, "world: fk3" becomes "world: fk4". "world: fk3_nether" and the key in "fk3:
                // 5" stay unchanged, because the lookahead needs the line end right after the name
                // and the match needs a colon and whitespace before it.
                String text = content.toString();

                // Remplacer le nom du monde quand il est la valeur complète d'une ligne "clé: monde"
                text = text.replaceAll(
                        "(?m)(:\\s+)" + java.util.regex.Pattern.quote(sourceMap) + "(?=\\s*$)",
                        "$1" + destName
                );

                // The adapted text is written in UTF-8 to the new profile, replacing any file
                // already at that path.
                try (java.io.BufferedWriter writer = new java.io.BufferedWriter(
                        new java.io.OutputStreamWriter(new java.io.FileOutputStream(destProfile), "UTF-8")
                )) {
                    writer.write(text);
                }

                profileCopied = true;
            } catch (IOException e) {
                player.sendMessage(PREFIX + ChatColor.RED + "Error while copying profile: " + e.getMessage());
                // A profile error returns before the summary, but the maps.yml entry and any
                // folders already copied stay in place.
                return;
            }
        } else {
            player.sendMessage(PREFIX + ChatColor.YELLOW + "No profile found for \"" + sourceMap + "\", map-profiles skipped.");
        }

        // --- Résumé ---
        player.sendMessage(PREFIX + ChatColor.GREEN + "Cloning completed!");
        // The summary always lists maps.yml, since that step has to succeed for the method to get
        // this far. The other lines follow the flags set above.
        player.sendMessage(PREFIX + ChatColor.YELLOW + sourceMap + ChatColor.GREEN + " -> " + ChatColor.YELLOW + destName + ChatColor.GREEN + " :");
        player.sendMessage(ChatColor.GRAY + "  ✔ maps.yml updated");
        if (profileCopied)     player.sendMessage(ChatColor.GRAY + "  ✔ map-profiles/" + destName + ".yml copied and adapted");
        if (overworldCopied)   player.sendMessage(ChatColor.GRAY + "  ✔ world folder " + destName + "/ copied");
        if (netherCopied)      player.sendMessage(ChatColor.GRAY + "  ✔ nether folder " + destName + "_nether/ copied");
        if (endCopied)         player.sendMessage(ChatColor.GRAY + "  ✔ end folder " + destName + "_the_end/ copied");
        // The clone is not applied to anything already loaded in memory, and this line tells the
        // op as much.
        player.sendMessage(PREFIX + ChatColor.GRAY + "Reload config to apply.");
    }

    private void replaceWorldNameInConfig(
            org.bukkit.configuration.file.YamlConfiguration config,
            String sourceWorld,
            String destWorld
    ) {
        // Parcourt récursivement toutes les sections du config
        replaceInSection(config, config, sourceWorld, destWorld);
    }

    private void replaceInSection(
            org.bukkit.configuration.ConfigurationSection root,
            org.bukkit.configuration.ConfigurationSection section,
            String sourceWorld,
            String destWorld
    ) {
        for (String key : new java.util.ArrayList<>(section.getKeys(false))) {
            Object value = section.get(key);

            if (value instanceof org.bukkit.configuration.ConfigurationSection) {
                org.bukkit.configuration.ConfigurationSection child =
                        (org.bukkit.configuration.ConfigurationSection) value;

                if (key.equals(sourceWorld)) {
                    // La clé est le nom du monde → renommer
                    String parentPath = section.getCurrentPath();
                    String newPath = (parentPath == null || parentPath.isEmpty())
                            ? destWorld
                            : parentPath + "." + destWorld;

                    // Copier tout le contenu de la section
                    Map<String, Object> values = child.getValues(true);
                    section.set(key, null);
                    org.bukkit.configuration.ConfigurationSection newSection =
                            root.createSection(newPath);

                    for (Map.Entry<String, Object> entry : values.entrySet()) {
                        // Remplacer aussi les valeurs String égales au nom du monde
                        Object val = entry.getValue();
                        if (val instanceof String) {
                            val = replaceWorldInString((String) val, sourceWorld, destWorld);
                        }
                        newSection.set(entry.getKey(), val);
                    }
                } else {
                    // Descendre récursivement
                    replaceInSection(root, child, sourceWorld, destWorld);
                }

            } else if (value instanceof String) {
                // Remplacer le nom du monde dans les valeurs
                String replaced = replaceWorldInString((String) value, sourceWorld, destWorld);
                if (!replaced.equals(value)) {
                    section.set(key, replaced);
                }

            } else if (value instanceof java.util.List) {
                // Gérer les listes contenant des noms de monde
                java.util.List<?> list = (java.util.List<?>) value;
                java.util.List<Object> newList = new java.util.ArrayList<>();
                boolean changed = false;
                for (Object item : list) {
                    if (item instanceof String) {
                        String replaced = replaceWorldInString((String) item, sourceWorld, destWorld);
                        newList.add(replaced);
                        if (!replaced.equals(item)) changed = true;
                    } else {
                        newList.add(item);
                    }
                }
                if (changed) {
                    section.set(key, newList);
                }
            }
        }
    }

    private String replaceWorldInString(String value, String sourceWorld, String destWorld) {
        if (value == null) return null;
        // On ne remplace que si la valeur correspond exactement au nom du monde
        if (value.equalsIgnoreCase(sourceWorld)) {
            return destWorld;
        }
        return value;
    }

    /**
     * Removes a configured map completely. Its loaded worlds are unloaded, it is taken out of
     * maps.yml and its profile is deleted right away, and its three world folders are deleted by a
     * task 60 ticks later. If any world fails to unload, the method stops before any file changes.
     */
    private void deleteMap(Player player, String mapName) {
        // --- Résolution des fichiers plugin ---
        org.bukkit.plugin.java.JavaPlugin plugin =
                org.bukkit.plugin.java.JavaPlugin.getProvidingPlugin(this.getClass());
        // Uses the same plugin data folder lookup as cloneMap, so both work on the same maps.yml
        // and map-profiles.
        File pluginFolder = plugin.getDataFolder();

        File mapYml = new File(pluginFolder, "maps.yml");
        if (!mapYml.exists()) {
            player.sendMessage(PREFIX + ChatColor.RED + "maps.yml not found.");
            return;
        }

        org.bukkit.configuration.file.YamlConfiguration mapConfig =
                org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(mapYml);
        // A missing key gives an empty list, and then every name is reported as not found.
        List<String> mapList = mapConfig.getStringList("maps");

        // --- Vérification existence dans maps.yml ---
        String exactName = null;
        // The typed name matches ignoring case. The stored spelling is used for world lookups,
        // folder names and the profile file.
        for (String m : mapList) {
            if (m.equalsIgnoreCase(mapName)) { exactName = m; break; }
        }
        if (exactName == null) {
            player.sendMessage(PREFIX + ChatColor.RED + "Map \"" + mapName + "\" not found in maps.yml.");
            return;
        }
        // A final copy is needed because the anonymous Runnable below can only capture effectively
        // final locals.
        final String finalExactName = exactName; // rendre final pour scheduler

        // --- Déchargement immédiat des mondes (en mémoire uniquement) ---
        String[] suffixes = { "", "_nether", "_the_end" };
        // Each dimension is handled on its own. A failed unload partway through leaves any
        // dimensions already unloaded in that state, while maps.yml and the files are untouched.
        for (String suffix : suffixes) {
            World world = Bukkit.getWorld(finalExactName + suffix);
            if (world != null) {
                // Players are moved to the main world's spawn, as in unloadMap and cloneMap.
                World fallback = Bukkit.getWorlds().get(0);
                Location fallbackLoc = fallback.getSpawnLocation();
                // Iterates over a copy, because teleporting changes the world's own player list.
                for (Player online : new java.util.ArrayList<>(world.getPlayers())) {
                    online.teleport(fallbackLoc);
                    online.sendMessage(PREFIX + ChatColor.RED + "The map \"" + finalExactName + "\" is being deleted, you have been teleported.");
                }
                // The world is saved before unloadWorld is called with false, which tells the
                // server not to save again during unload. A world the server keeps loaded is
                // never deleted.
                world.save();
                if (!Bukkit.unloadWorld(world, false)) { // false = pas de save supplémentaire
                    player.sendMessage(PREFIX + ChatColor.RED + "World \"" + world.getName() + "\" could not be unloaded, map not deleted.");
                    return;
                }
            }
        }

        // --- Mise à jour maps.yml (synchrone) ---
        mapList.remove(exactName);
        // maps.yml is updated before the folders are deleted, so the map leaves the list even if
        // removing a folder later fails.
        mapConfig.set("maps", mapList);
        try {
            mapConfig.save(mapYml);
        } catch (IOException e) {
            player.sendMessage(PREFIX + ChatColor.RED + "Error saving maps.yml: " + e.getMessage());
            return;
        }

        // --- Supprimer le map-profile immédiatement ---
        File profile = new File(new File(pluginFolder, "map-profiles"), exactName + ".yml");
        // Short-circuits: a missing profile counts as not deleted and delete is never called for
        // it. The result only decides a line in the later report.
        boolean profileDeleted = profile.exists() && profile.delete();

        // --- Suppression différée des dossiers (60 ticks) ---
        player.sendMessage(PREFIX + ChatColor.YELLOW + "Waiting for server to flush chunks before deleting...");
        // Captured as final values so the delayed task can use them. The player is kept by name,
        // not as a Player reference.
        final File worldContainer = Bukkit.getWorldContainer();
        // The name is looked up again when the task runs, because the player may have left or
        // rejoined during the delay.
        final String playerName = player.getName();

        // runTaskLater runs the task on the server thread after 60 ticks, about three seconds at
        // 20 ticks per second, giving the unloaded worlds time to release their files.
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // Null when the player is offline, and then the folders are still deleted but no
                // report is sent.
                Player p = Bukkit.getPlayerExact(playerName);
                boolean overworldDeleted = false;
                boolean netherDeleted    = false;
                boolean endDeleted       = false;

                // Uses the same three suffixes as the unload step, so every dimension folder of
                // the map is covered.
                for (String suffix : new String[]{ "", "_nether", "_the_end" }) {
                    File dir = new File(worldContainer, finalExactName + suffix);
                    if (dir.exists()) {
                        // The lock file is removed first, so the recursive delete is not left with
                        // it in the folder.
                        File sessionLock = new File(dir, "session.lock");
                        if (sessionLock.exists()) sessionLock.delete();
                        // Five tries 300 ms apart, and the pause also follows the last failed try.
                        // In the worst case the task blocks the server thread for about 1.5
                        // seconds per folder.
                        boolean deleted = deleteDirectoryWithRetry(dir, 5, 300L);
                        if (suffix.isEmpty()) overworldDeleted = deleted;
                        else if (suffix.equals("_nether")) netherDeleted = deleted;
                        else endDeleted = deleted;
                    }
                }

                // Only the overworld shows a warning when it was not removed. A nether or end
                // folder that stays or never existed leaves no line.
                if (p != null && p.isOnline()) {
                    p.sendMessage(PREFIX + ChatColor.RED + "Map \"" + finalExactName + "\" deleted:");
                    p.sendMessage(ChatColor.GRAY + "  ✔ maps.yml updated");
                    if (profileDeleted) p.sendMessage(ChatColor.GRAY + "  ✔ map-profiles/" + finalExactName + ".yml deleted");
                    // The warning covers both a folder that was missing when the task ran and one
                    // that could not be fully removed.
                    if (overworldDeleted)  p.sendMessage(ChatColor.GRAY + "  ✔ folder " + finalExactName + "/ deleted");
                    else                   p.sendMessage(ChatColor.YELLOW + "  ⚠ folder " + finalExactName + "/ not found or partially deleted");
                    if (netherDeleted)     p.sendMessage(ChatColor.GRAY + "  ✔ folder " + finalExactName + "_nether/ deleted");
                    if (endDeleted)        p.sendMessage(ChatColor.GRAY + "  ✔ folder " + finalExactName + "_the_end/ deleted");
                }
            }
        }, 60L);
    }

    /**
     * Returns false at once for a missing folder, so a caller can treat "not found" and "could not
     * remove" the same way.
     */
    private boolean deleteDirectoryWithRetry(File dir, int maxRetries, long delayMs) {
        if (dir == null || !dir.exists()) return false;
        // Each try walks the whole tree again, so files freed since the last try are removed on
        // the next pass.
        for (int i = 0; i < maxRetries; i++) {
            if (deleteDirectory(dir)) return true;
            // An interrupt is swallowed and the next try starts right away.
            try { Thread.sleep(delayMs); } catch (InterruptedException ignored) {}
        }
        // Also true when another process removed the folder after the last try.
        return !dir.exists(); // check final car deleteDirectory a peut-être réussi à supprimer une partie
    }

    /**
     * Deletes depth first, children before their directory. Only the result for the given path is
     * returned, so any child that stays makes the parent's delete, and this method, return false.
     */
    private boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) return false;
        if (dir.isDirectory()) {
            // listFiles returns null when the path cannot be listed, and then the directory itself
            // is simply tried.
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // On ignore l'erreur mais on continue
                    deleteDirectory(child);
                }
            }
        }
        // Also deletes plain files, because a non-directory skips the loop and goes straight to
        // delete.
        return dir.delete();
    }

    /**
     * Copies a file or a whole tree recursively. The first I/O error is thrown to the caller, and
     * the files copied before it are left in place.
     */
    private void copyDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // The mkdirs result is not checked. If the directory cannot be made, the first file
            // written into it throws.
            dst.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                // uid.dat is skipped, ignoring case, at every depth, not only at the world root.
                for (File child : children) {
                    // Ignorer uid.dat
                    if (child.getName().equalsIgnoreCase("uid.dat")) continue;
                    copyDirectory(child, new File(dst, child.getName()));
                }
            }
        } else {
            // The bytes are copied unchanged, and an existing target file is overwritten.
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int length;
            try {
                // Copies in 8 KiB chunks until read returns -1 at the end of the file.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // Both streams are closed in the finally block, whether the copy loop ends
                // normally or throws.
                in.close();
                out.close();
            }
        }
    }

    /**
     * Picks a free name for a clone. Trailing digits are stripped from the source name, then 1, 2,
     * 3 and so on are appended until a name is found that is neither in maps.yml, ignoring case,
     * nor present as a profile file.
     */
    private String resolveCloneName(String sourceMap, List<String> existingMaps, File pluginFolder) {
        // Extrait la base sans numéro final (ex: "fk3" → "fk", "arena12" → "arena")
        String base = sourceMap.replaceAll("\\d+$", "");
        // An all-digit name would strip to an empty string, so the full name is kept as the base.
        // For example "123" gives candidates "1231", "1232" and so on.
        if (base.isEmpty()) base = sourceMap; // fallback si le nom est tout numérique

        File profilesDir = new File(pluginFolder, "map-profiles");

        // Unbounded loop: it ends as soon as a free candidate turns up. The list and the profile
        // folder are finite, so one always does.
        for (int i = 1; ; i++) {
            String candidate = base + i;
            // Doit être libre dans maps.yml ET sans profil existant
            boolean takenInList = false;
            for (String m : existingMaps) {
                if (m.equalsIgnoreCase(candidate)) { takenInList = true; break; }
            }
            // A leftover profile with a candidate's name also blocks that candidate, even when the
            // name is no longer in maps.yml.
            File candidateFile = new File(profilesDir, candidate + ".yml");
            if (!takenInList && !candidateFile.exists()) return candidate;
        }
    }

    /**
     * The Bukkit enchantment constant names offered in tab completion for "/fk item enchant".
     * These are the same names Enchantment.getByName accepts in resolveEnchantment.
     */
    private static final String[] ENCHANT_COMPLETIONS = new String[] {
            "ARROW_DAMAGE",
            "ARROW_FIRE",
            "ARROW_INFINITE",
            "ARROW_KNOCKBACK",
            "DAMAGE_ALL",
            "DAMAGE_ARTHROPODS",
            "DAMAGE_UNDEAD",
            "DIG_SPEED",
            "DURABILITY",
            "FIRE_ASPECT",
            "KNOCKBACK",
            "LOOT_BONUS_BLOCKS",
            "LOOT_BONUS_MOBS",
            "OXYGEN",
            "PROTECTION_ENVIRONMENTAL",
            "PROTECTION_EXPLOSIONS",
            "PROTECTION_FALL",
            "PROTECTION_FIRE",
            "PROTECTION_PROJECTILE",
            "SILK_TOUCH",
            "THORNS",
            "WATER_WORKER"
    };

    /**
     * Turns typed text into an Enchantment. It trims and uppercases the text, maps common names
     * onto the Bukkit constant names, and looks the result up with getByName. If that finds
     * nothing, it compares every registered enchantment's getName with the raw input, ignoring
     * case. Returns null for null, blank or unknown input.
     */
    private Enchantment resolveEnchantment(String input) {
        if (input == null) {
            return null;
        }
        // Trimming and uppercasing let "sharpness", " Sharpness " and "SHARPNESS" all reach the
        // same lookup.
        String normalized = input.trim().toUpperCase();
        if (normalized.isEmpty()) {
            return null;
        }
        // Maps common names onto the constant names. For example "efficiency" becomes "EFFICIENCY"
        // and then "DIG_SPEED", and "bane" becomes "DAMAGE_ARTHROPODS". Names not listed pass
        // through unchanged.
        if (normalized.equals("SHARPNESS")) {
            normalized = "DAMAGE_ALL";
        } else if (normalized.equals("SMITE")) {
            normalized = "DAMAGE_UNDEAD";
        } else if (normalized.equals("BANE_OF_ARTHROPODS") || normalized.equals("BANE")) {
            normalized = "DAMAGE_ARTHROPODS";
        } else if (normalized.equals("EFFICIENCY")) {
            normalized = "DIG_SPEED";
        } else if (normalized.equals("UNBREAKING")) {
            normalized = "DURABILITY";
        } else if (normalized.equals("FORTUNE")) {
            normalized = "LOOT_BONUS_BLOCKS";
        } else if (normalized.equals("LOOTING")) {
            normalized = "LOOT_BONUS_MOBS";
        } else if (normalized.equals("RESPIRATION")) {
            normalized = "OXYGEN";
        } else if (normalized.equals("PROTECTION")) {
            normalized = "PROTECTION_ENVIRONMENTAL";
        } else if (normalized.equals("POWER")) {
            normalized = "ARROW_DAMAGE";
        } else if (normalized.equals("PUNCH")) {
            normalized = "ARROW_KNOCKBACK";
        } else if (normalized.equals("INFINITY")) {
            normalized = "ARROW_INFINITE";
        } else if (normalized.equals("FLAME")) {
            normalized = "ARROW_FIRE";
        } else if (normalized.equals("FIRE_PROTECTION")) {
            normalized = "PROTECTION_FIRE";
        } else if (normalized.equals("BLAST_PROTECTION")) {
            normalized = "PROTECTION_EXPLOSIONS";
        } else if (normalized.equals("PROJECTILE_PROTECTION")) {
            normalized = "PROTECTION_PROJECTILE";
        } else if (normalized.equals("AQUA_AFFINITY")) {
            normalized = "WATER_WORKER";
        }
        // getByName returns null for an unknown name, and then the slower scan below is tried.
        Enchantment enchantment = Enchantment.getByName(normalized);
        if (enchantment != null) {
            return enchantment;
        }
        // The scan compares against the untrimmed input. The null checks guard against registry
        // entries without a name.
        for (Enchantment candidate : Enchantment.values()) {
            if (candidate != null && candidate.getName() != null && candidate.getName().equalsIgnoreCase(input)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Lowercase common enchantment names offered in tab completion after the constant names. Only
     * the names that resolveEnchantment maps or that match a constant resolve when the command
     * runs.
     */
    private List<String> getEnchantAliases() {
        List<String> aliases = new ArrayList<String>();
        aliases.add("sharpness");
        aliases.add("smite");
        aliases.add("bane");
        aliases.add("efficiency");
        aliases.add("unbreaking");
        aliases.add("fortune");
        aliases.add("looting");
        aliases.add("protection");
        aliases.add("fire_protection");
        aliases.add("blast_protection");
        aliases.add("projectile_protection");
        aliases.add("power");
        aliases.add("punch");
        aliases.add("flame");
        aliases.add("infinity");
        aliases.add("respiration");
        aliases.add("aqua_affinity");
        aliases.add("depth_strider");
        aliases.add("thorns");
        aliases.add("silk_touch");
        return aliases;
    }

}
