/*
 * Manages the teams of a team-versus-team game: their names, colours, members, square bases and
 * chest-based capture zones, edited by operators through chest menus and chat prompts. All teams
 * live in one insertion-ordered map keyed by team id, and every menu, lookup and permission check
 * walks that map in the same order. Each menu stores the team it shows in a per-player context
 * map, and the click handler reads that map back, because the menu itself only carries a title.
 * Chat prompts store a pending entry that the next chat message from that player consumes on the
 * async chat thread, and the real work is then handed to a main-thread task. Every change to team
 * data ends in the injected save action, and the block handlers use the base squares and capture
 * zones to allow or refuse placing and breaking.
 */
package org.example.team;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.example.game.GameStateManager;
import org.example.settings.SettingsManager;

/**
 * Serves as the event sink for its menus, chat and block handlers. The handle methods are public
 * and take the event, so something else must register for the events and call them.
 */
public class TeamManager implements Listener {
   private static final String PREFIX;
   private static final String TEAM_LIST_TITLE;
   private static final String TEAM_EDITOR_TITLE_PREFIX;
   private static final String TEAM_COLORS_TITLE;
   private static final String TEAM_MEMBERS_TITLE;
   private static final String TEAM_ADD_MEMBERS_TITLE;
   private static final String TEAM_TRANSFER_CONFIRM_TITLE;
   private static final String TEAM_DELETE_CONFIRM_TITLE;
   private static final String TEAM_REMOVE_CONFIRM_TITLE;
   private static final String TEAM_BASE_RADIUS_PROMPT;
   private final JavaPlugin plugin;
   private final SettingsManager settingsManager;
   /**
    * Slot of the Back arrow in the 54-slot menus. It is also left out of their content grid, so
    * content can never land on it.
    */
   private static final int TEAM_MENU_BACK_SLOT = 40;
   /**
    * Shares slot 40 with the Back slot because the team list has no Back button, and the Create
    * button sits there instead.
    */
   private static final int TEAM_LIST_CREATE_SLOT = 40;
   /**
    * A cached capture zone older than this many milliseconds is recomputed on the next
    * getCaptureBounds call.
    */
   private static final long CAPTURE_BOUNDS_CACHE_MILLIS = 5000L;
   private static final int SHOW_PARTICLE_SECONDS = 10;
   /**
    * Insertion order is what the team list shows and what getTeamBySlot counts through, so a
    * clicked slot maps to the team drawn there. Other threads do not touch this map: the chat
    * handler only reads it inside a main-thread task.
    */
   private final Map<Integer, TeamData> teams = new LinkedHashMap<>();
   /**
    * Player id to the team whose rename waits for chat input. This map is not cleared by
    * clearPlayerContexts, so a rename prompt survives menu navigation until the player's next chat
    * message.
    */
   private final Map<UUID, Integer> renamePending = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> baseRadiusPending = new ConcurrentHashMap<>();
   /**
    * Where the player stood when the radius prompt was given. This position, not the position at
    * typing time, becomes the base center.
    */
   private final Map<UUID, Location> baseCenterPending = new ConcurrentHashMap<>();
   /**
    * These context maps record which team, target or old team each open menu acts on. They are
    * keyed by player id and are concurrent because handleChat reads the pending maps from the
    * async chat thread.
    */
   private final Map<UUID, Integer> editorContext = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> colorContext = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> membersContext = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> addMembersContext = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> deleteConfirmContext = new ConcurrentHashMap<>();
   private final Map<UUID, UUID> transferTargetContext = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> transferOldTeamContext = new ConcurrentHashMap<>();
   private final Map<UUID, Integer> removeMemberTeamContext = new ConcurrentHashMap<>();
   private final Map<UUID, UUID> removeMemberTargetContext = new ConcurrentHashMap<>();
   /**
    * Display nicknames by player id. They replace the account name in chat, display names and
    * nametags.
    */
   private final Map<UUID, String> playerNicknames = new ConcurrentHashMap<>();
   /**
    * Per-team cache of capture zones, stamped with the time each one was computed. A cached entry
    * may hold a null zone, meaning that no chest was found.
    */
   private final Map<Integer, CachedCaptureBounds> captureBoundsCache = new ConcurrentHashMap<>();
   private final Random random;
   private GameStateManager gameStateManager;
   /**
    * Never null: a no-op stands in until setSaveAction supplies one, so requestSave can always
    * call it.
    */
   private Runnable saveAction;
   /**
    * Id handed to the next created team, then incremented. Deleted ids are not reused while the
    * counter is kept across saves through its getter and setter.
    */
   private int nextTeamNumber;

   public TeamManager(JavaPlugin plugin, SettingsManager settingsManager) {
      this.random = new Random();
      this.saveAction = new Runnable() {
         public void run() {
         }
      };
      this.nextTeamNumber = 1;
      this.plugin = plugin;
      this.settingsManager = settingsManager;
   }

   public void setSaveAction(Runnable saveAction) {
      // A null argument falls back to a no-op, so requestSave never meets a null action.
      this.saveAction = saveAction == null ? new Runnable() {
         public void run() {
         }
      } : saveAction;
   }

   public void setGameStateManager(GameStateManager gameStateManager) {
      this.gameStateManager = gameStateManager;
   }

   /**
    * Returns the live map, not a copy, so callers can change teams directly. They must then
    * invalidate capture bounds and save on their own.
    */
   public Map<Integer, TeamData> getTeams() {
      return this.teams;
   }

   public void clearTeams() {
      // The capture cache is cleared too, so a zone cached for an old team id does not leak to a
      // new team that reuses that id.
      this.teams.clear();
      this.captureBoundsCache.clear();
   }

   public int getNextTeamNumber() {
      return this.nextTeamNumber;
   }

   public void setNextTeamNumber(int nextTeamNumber) {
      this.nextTeamNumber = nextTeamNumber;
   }

   private void requestSave() {
      this.saveAction.run();
   }

   /**
    * Resets every menu and prompt context of one player, so a click on a newly opened menu cannot
    * act on a team left over from an earlier menu. Rename prompts and nicknames are kept.
    */
   private void clearPlayerContexts(UUID playerId) {
      this.editorContext.remove(playerId);
      this.colorContext.remove(playerId);
      this.membersContext.remove(playerId);
      this.addMembersContext.remove(playerId);
      this.deleteConfirmContext.remove(playerId);
      this.baseRadiusPending.remove(playerId);
      this.baseCenterPending.remove(playerId);
      this.transferTargetContext.remove(playerId);
      this.transferOldTeamContext.remove(playerId);
      this.removeMemberTeamContext.remove(playerId);
      this.removeMemberTargetContext.remove(playerId);
   }

   public void openTeamListMenu(Player player) {
      // Contexts are cleared first, and the list menu needs none, because a list click resolves
      // teams by slot position.
      this.clearPlayerContexts(player.getUniqueId());
      Inventory menu = Bukkit.createInventory(null, 54, TEAM_LIST_TITLE);
      this.fillBorder(menu);
      // Slots 40 and 42 are left out of the content grid because they hold the create and
      // randomize buttons. This leaves 26 of the 28 inner slots, so teams past the 26th are not
      // listed.
      List<Integer> contentSlots = this.getInnerSlots54(TEAM_LIST_CREATE_SLOT);
      contentSlots.remove(Integer.valueOf(42));
      int slotIndex = 0;
      Iterator<TeamData> teamIterator = this.teams.values().iterator();

      // The team loop has two exits, running out of teams or running out of slots. Both exits add
      // the same Create and Randomize buttons and open the menu.
      while(true) {
         while(teamIterator.hasNext()) {
            TeamData team = teamIterator.next();
            if (slotIndex < contentSlots.size()) {
               // The wool is tinted through the legacy data value of the team's dye colour, and
               // the colour menu click reads that value back.
               ItemStack teamItem = new ItemStack(Material.WOOL, 1, team.color.getWoolData());
               ItemMeta teamMeta = teamItem.getItemMeta();
               teamMeta.setDisplayName(this.getTeamColor(team.color) + team.name);
               List<String> lore = new ArrayList<>();
               lore.add(ChatColor.GRAY + "Members: " + team.members.size());
               if (team.baseRadius > 0 && team.baseCenter != null) {
                  lore.add(ChatColor.GRAY + "Base: " + team.baseRadius + " blocks");
                  lore.add(ChatColor.GRAY + "Center: " + team.baseCenter.getBlockX() + ", " + team.baseCenter.getBlockY() + ", " + team.baseCenter.getBlockZ());
               } else {
                  lore.add(ChatColor.GRAY + "Base: Not set");
               }

               lore.add(ChatColor.YELLOW + "Click to edit this team.");
               teamMeta.setLore(lore);
               teamItem.setItemMeta(teamMeta);
               menu.setItem(contentSlots.get(slotIndex), teamItem);
               ++slotIndex;
            } else {
               ItemStack createTeamItem = new ItemStack(Material.PAPER, 1);
               ItemMeta createTeamMeta = createTeamItem.getItemMeta();
               createTeamMeta.setDisplayName(ChatColor.GREEN + "Create a team");
               createTeamItem.setItemMeta(createTeamMeta);
               menu.setItem(TEAM_LIST_CREATE_SLOT, createTeamItem);
               ItemStack randomizeItem = new ItemStack(Material.NETHER_STAR, 1);
               ItemMeta randomizeMeta = randomizeItem.getItemMeta();
               randomizeMeta.setDisplayName(ChatColor.AQUA + "Randomize this world");
               List<String> randomizeLore = new ArrayList<>();
               randomizeLore.add(ChatColor.GRAY + "Assign players from your current world");
               randomizeLore.add(ChatColor.GRAY + "into the available teams.");
               randomizeLore.add(ChatColor.YELLOW + "Click to randomize.");
               randomizeMeta.setLore(randomizeLore);
               randomizeItem.setItemMeta(randomizeMeta);
               menu.setItem(42, randomizeItem);
               player.openInventory(menu);
               return;
            }
         }

         ItemStack createTeamItem = new ItemStack(Material.PAPER, 1);
         ItemMeta createTeamMeta = createTeamItem.getItemMeta();
         createTeamMeta.setDisplayName(ChatColor.GREEN + "Create a team");
         createTeamItem.setItemMeta(createTeamMeta);
         menu.setItem(TEAM_LIST_CREATE_SLOT, createTeamItem);
         ItemStack randomizeItem = new ItemStack(Material.NETHER_STAR, 1);
         ItemMeta randomizeMeta = randomizeItem.getItemMeta();
         randomizeMeta.setDisplayName(ChatColor.AQUA + "Randomize this world");
         List<String> randomizeLore = new ArrayList<>();
         randomizeLore.add(ChatColor.GRAY + "Assign players from your current world");
         randomizeLore.add(ChatColor.GRAY + "into the available teams.");
         randomizeLore.add(ChatColor.YELLOW + "Click to randomize.");
         randomizeMeta.setLore(randomizeLore);
         randomizeItem.setItemMeta(randomizeMeta);
         menu.setItem(42, randomizeItem);
         player.openInventory(menu);
         return;
      }
   }

   /**
    * Draws the editor for one team. Slots 11, 13, 15, 20, 22, 24, 31 and 40 must stay in step with
    * the slot numbers checked in handleMenuClick's editor branch.
    */
   private void openTeamEditor(Player player, int teamId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else {
         this.clearPlayerContexts(player.getUniqueId());
         // The editor title may be cut short and holds only the team name, so the click handler
         // takes the team from this context instead of from the title.
         this.editorContext.put(player.getUniqueId(), teamId);
         Inventory menu = Bukkit.createInventory(null, 54, this.getTeamEditorTitle(team));
         this.fillBorder(menu);
         ItemStack renameItem = new ItemStack(Material.NAME_TAG, 1);
         ItemMeta renameMeta = renameItem.getItemMeta();
         renameMeta.setDisplayName(ChatColor.YELLOW + "Rename team");
         List<String> renameLore = new ArrayList<>();
         renameLore.add(ChatColor.GRAY + "Current name: " + this.getTeamColor(team.color) + team.name);
         renameLore.add(ChatColor.YELLOW + "Click to type a new name in chat.");
         renameMeta.setLore(renameLore);
         renameItem.setItemMeta(renameMeta);
         menu.setItem(11, renameItem);
         ItemStack colorItem = new ItemStack(Material.WOOL, 1, team.color.getWoolData());
         ItemMeta colorMeta = colorItem.getItemMeta();
         colorMeta.setDisplayName(ChatColor.YELLOW + "Team color");
         List<String> colorLore = new ArrayList<>();
         colorLore.add(ChatColor.GRAY + "Current: " + this.getTeamColor(team.color) + this.capitalize(team.color.name()));
         colorLore.add(ChatColor.YELLOW + "Click to change.");
         colorMeta.setLore(colorLore);
         colorItem.setItemMeta(colorMeta);
         menu.setItem(13, colorItem);
         ItemStack membersItem = new ItemStack(Material.SKULL_ITEM, 1, (short)3);
         ItemMeta membersMeta = membersItem.getItemMeta();
         membersMeta.setDisplayName(ChatColor.YELLOW + "Members");
         List<String> membersLore = new ArrayList<>();
         membersLore.add(ChatColor.GRAY + "View team members.");
         membersMeta.setLore(membersLore);
         membersItem.setItemMeta(membersMeta);
         menu.setItem(15, membersItem);
         ItemStack flagItem = new ItemStack(Material.BANNER, 1);
         ItemMeta flagMeta = flagItem.getItemMeta();
         flagMeta.setDisplayName(ChatColor.YELLOW + "Set base");
         List<String> flagLore = new ArrayList<>();
         if (team.baseRadius > 0 && team.baseCenter != null) {
            flagLore.add(ChatColor.GRAY + "Radius: " + team.baseRadius);
            flagLore.add(ChatColor.GRAY + "Center: " + team.baseCenter.getBlockX() + ", " + team.baseCenter.getBlockY() + ", " + team.baseCenter.getBlockZ());
         } else {
            flagLore.add(ChatColor.GRAY + "Radius: None");
         }

         flagLore.add(ChatColor.YELLOW + "Click, then type the radius in chat.");
         flagMeta.setLore(flagLore);
         flagItem.setItemMeta(flagMeta);
         menu.setItem(22, flagItem);
         ItemStack teleportItem = new ItemStack(Material.ENDER_PEARL, 1);
         ItemMeta teleportMeta = teleportItem.getItemMeta();
         teleportMeta.setDisplayName(ChatColor.YELLOW + "Teleport to base");
         List<String> teleportLore = new ArrayList<>();
         // Teleport needs a base center in a loaded world and a positive radius, the same test
         // that teleportToTeamBase applies.
         if (team.baseCenter != null && team.baseCenter.getWorld() != null && team.baseRadius > 0) {
            teleportLore.add(ChatColor.GRAY + "World: " + team.baseCenter.getWorld().getName());
            teleportLore.add(ChatColor.GRAY + "Center: " + team.baseCenter.getBlockX() + ", " + team.baseCenter.getBlockY() + ", " + team.baseCenter.getBlockZ());
            teleportLore.add(ChatColor.YELLOW + "Click to teleport.");
         } else {
            teleportLore.add(ChatColor.RED + "Base is not set for this team.");
         }

         teleportMeta.setLore(teleportLore);
         teleportItem.setItemMeta(teleportMeta);
         menu.setItem(20, teleportItem);
         ItemStack addPlayerItem = new ItemStack(Material.PAPER, 1);
         ItemMeta addPlayerMeta = addPlayerItem.getItemMeta();
         addPlayerMeta.setDisplayName(ChatColor.YELLOW + "Add player");
         List<String> addPlayerLore = new ArrayList<>();
         addPlayerLore.add(ChatColor.GRAY + "Open player list to add members.");
         addPlayerMeta.setLore(addPlayerLore);
         addPlayerItem.setItemMeta(addPlayerMeta);
         menu.setItem(24, addPlayerItem);
         ItemStack deleteItem = new ItemStack(Material.BARRIER, 1);
         ItemMeta deleteMeta = deleteItem.getItemMeta();
         deleteMeta.setDisplayName(ChatColor.RED + "Delete team");
         deleteItem.setItemMeta(deleteMeta);
         menu.setItem(31, deleteItem);
         ItemStack backItem = new ItemStack(Material.ARROW, 1);
         ItemMeta backMeta = backItem.getItemMeta();
         backMeta.setDisplayName(ChatColor.GREEN + "Back");
         backItem.setItemMeta(backMeta);
         menu.setItem(TEAM_MENU_BACK_SLOT, backItem);
         player.openInventory(menu);
      }
   }

   private String getTeamEditorTitle(TeamData team) {
      String title = TEAM_EDITOR_TITLE_PREFIX + ChatColor.GRAY + " - " + this.getTeamColor(team.color) + team.name;
      // A 1.8 inventory title may hold at most 32 characters; the editor is found by its prefix.
      return title.length() > 32 ? title.substring(0, 32) : title;
   }

   /**
    * Starts the base-setting chat prompt. The player's current position is recorded right away as
    * the future center, and handleChat pairs it with the radius typed later.
    */
   private void promptBaseRadius(Player player, int teamId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else {
         this.baseRadiusPending.put(player.getUniqueId(), teamId);
         // The location is cloned so that later movement of the player cannot change the stored
         // center.
         this.baseCenterPending.put(player.getUniqueId(), player.getLocation().clone());
         // The inventory is closed so the player can type in chat.
         player.closeInventory();
         player.sendMessage(PREFIX + ChatColor.YELLOW + TEAM_BASE_RADIUS_PROMPT);
      }
   }

   private void openTeamColorsMenu(Player player, int teamId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else {
         this.clearPlayerContexts(player.getUniqueId());
         this.colorContext.put(player.getUniqueId(), teamId);
         Inventory menu = Bukkit.createInventory(null, 54, TEAM_COLORS_TITLE);
         this.fillBorder(menu);
         // Gives 27 content slots (28 inner slots minus the Back slot), and the loop stops adding
         // colours once they are full.
         List<Integer> contentSlots = this.getInnerSlots54(TEAM_MENU_BACK_SLOT);
         DyeColor[] allColors = DyeColor.values();
         int slotIndex = 0;
         int colorCount = allColors.length;

         // Colours are laid out in enum order. The click handler does not use the slot: it reads
         // the colour from the wool's data value.
         for(int colorIndex = 0; colorIndex < colorCount; ++colorIndex) {
            DyeColor color = allColors[colorIndex];
            if (slotIndex >= contentSlots.size()) {
               break;
            }

            ItemStack wool = new ItemStack(Material.WOOL, 1, color.getWoolData());
            ItemMeta meta = wool.getItemMeta();
            meta.setDisplayName(this.getTeamColor(color) + this.capitalize(color.name()));
            wool.setItemMeta(meta);
            menu.setItem(contentSlots.get(slotIndex), wool);
            ++slotIndex;
         }

         ItemStack backItem = new ItemStack(Material.ARROW, 1);
         ItemMeta backMeta = backItem.getItemMeta();
         backMeta.setDisplayName(ChatColor.GREEN + "Back");
         backItem.setItemMeta(backMeta);
         menu.setItem(TEAM_MENU_BACK_SLOT, backItem);
         player.openInventory(menu);
      }
   }

   /**
    * Lists one skull per member, up to 27, in the team's own member iteration order. A click on a
    * skull leads to the remove confirmation.
    */
   private void openMembersMenu(Player player, int teamId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else {
         this.clearPlayerContexts(player.getUniqueId());
         this.membersContext.put(player.getUniqueId(), teamId);
         Inventory menu = Bukkit.createInventory(null, 54, TEAM_MEMBERS_TITLE);
         this.fillBorder(menu);
         List<Integer> contentSlots = this.getInnerSlots54(TEAM_MENU_BACK_SLOT);
         int slotIndex = 0;
         Iterator<UUID> memberIterator = team.members.iterator();

         while(true) {
            if (!memberIterator.hasNext()) {
               ItemStack backItem = new ItemStack(Material.ARROW, 1);
               ItemMeta backMeta = backItem.getItemMeta();
               backMeta.setDisplayName(ChatColor.GREEN + "Back");
               backItem.setItemMeta(backMeta);
               menu.setItem(TEAM_MENU_BACK_SLOT, backItem);
               player.openInventory(menu);
               return;
            }

            UUID memberId = memberIterator.next();
            if (slotIndex >= contentSlots.size()) {
               ItemStack backItem = new ItemStack(Material.ARROW, 1);
               ItemMeta backMeta = backItem.getItemMeta();
               backMeta.setDisplayName(ChatColor.GREEN + "Back");
               backItem.setItemMeta(backMeta);
               menu.setItem(TEAM_MENU_BACK_SLOT, backItem);
               player.openInventory(menu);
               return;
            }

            Player member = Bukkit.getPlayer(memberId);
            // Online players give their live name. Otherwise the offline record is used, and a
            // member with no known name is shown by UUID string, which findTeamMemberIdByName also
            // accepts.
            String memberName = member != null ? member.getName() : Bukkit.getOfflinePlayer(memberId).getName();
            if (memberName == null) {
               memberName = memberId.toString();
            }

            ItemStack skull = new ItemStack(Material.SKULL_ITEM, 1, (short)3);
            SkullMeta meta = (SkullMeta)skull.getItemMeta();
            // The skull owner and display name both come from memberName. The click handler strips
            // the colour from the display name to find the member again.
            meta.setOwner(memberName);
            meta.setDisplayName(ChatColor.AQUA + memberName);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.RED + "Click to remove from team");
            meta.setLore(lore);
            skull.setItemMeta(meta);
            menu.setItem(contentSlots.get(slotIndex), skull);
            ++slotIndex;
         }
      }
   }

   private void openAddMembersMenu(Player player, int teamId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else {
         this.clearPlayerContexts(player.getUniqueId());
         this.addMembersContext.put(player.getUniqueId(), teamId);
         Inventory menu = Bukkit.createInventory(null, 54, TEAM_ADD_MEMBERS_TITLE);
         this.fillBorder(menu);
         List<Integer> contentSlots = this.getInnerSlots54(TEAM_MENU_BACK_SLOT);
         int slotIndex = 0;

         // Only online players who are not already in this team are listed. The loop stops once
         // all 27 content slots are filled, so players beyond that are not offered.
         for(Iterator<? extends Player> playerIterator = Bukkit.getOnlinePlayers().iterator(); playerIterator.hasNext(); ) {
            Player onlinePlayer = playerIterator.next();
            if (slotIndex >= contentSlots.size()) {
               break;
            }

            if (!team.members.contains(onlinePlayer.getUniqueId())) {
               ItemStack skull = new ItemStack(Material.SKULL_ITEM, 1, (short)3);
               SkullMeta meta = (SkullMeta)skull.getItemMeta();
               meta.setOwner(onlinePlayer.getName());
               meta.setDisplayName(ChatColor.GREEN + onlinePlayer.getName());
               // A player already in another team gets a transfer hint, and clicking such a player
               // opens the transfer confirmation instead of adding directly.
               TeamData currentTeam = this.getTeamByPlayer(onlinePlayer.getUniqueId());
               List<String> lore = new ArrayList<>();
               if (currentTeam == null) {
                  lore.add(ChatColor.GRAY + "Current team: None");
                  lore.add(ChatColor.YELLOW + "Click to add to this team.");
               } else {
                  lore.add(ChatColor.GRAY + "Current team: " + this.getTeamColor(currentTeam.color) + currentTeam.name);
                  lore.add(ChatColor.RED + "Click to transfer this player.");
               }

               meta.setLore(lore);
               skull.setItemMeta(meta);
               menu.setItem(contentSlots.get(slotIndex), skull);
               ++slotIndex;
            }
         }

         ItemStack backItem = new ItemStack(Material.ARROW, 1);
         ItemMeta backMeta = backItem.getItemMeta();
         backMeta.setDisplayName(ChatColor.GREEN + "Back");
         backItem.setItemMeta(backMeta);
         menu.setItem(TEAM_MENU_BACK_SLOT, backItem);
         player.openInventory(menu);
      }
   }

   /**
    * Opens the yes/no transfer menu only while the destination team, the old team and the target
    * player all still exist. Otherwise it falls back to the add-players menu.
    */
   private void openTransferConfirmMenu(Player player, int destinationTeamId, UUID targetId, int oldTeamId) {
      TeamData destination = this.teams.get(destinationTeamId);
      TeamData oldTeam = this.teams.get(oldTeamId);
      Player target = Bukkit.getPlayer(targetId);
      if (destination != null && oldTeam != null && target != null) {
         this.clearPlayerContexts(player.getUniqueId());
         // The destination is kept in addMembersContext, not in a separate map. The transfer
         // branch of handleMenuClick reads it from there, together with the target and the old
         // team.
         this.addMembersContext.put(player.getUniqueId(), destinationTeamId);
         this.transferTargetContext.put(player.getUniqueId(), targetId);
         this.transferOldTeamContext.put(player.getUniqueId(), oldTeamId);
         Inventory menu = Bukkit.createInventory(null, 27, TEAM_TRANSFER_CONFIRM_TITLE);
         this.fillBorder(menu);
         ItemStack yesItem = new ItemStack(Material.WOOL, 1, DyeColor.LIME.getWoolData());
         ItemMeta yesMeta = yesItem.getItemMeta();
         yesMeta.setDisplayName(ChatColor.GREEN + "Yes, transfer player");
         List<String> yesLore = new ArrayList<>();
         yesLore.add(ChatColor.GRAY + target.getName() + " -> " + this.getTeamColor(destination.color) + destination.name);
         yesMeta.setLore(yesLore);
         yesItem.setItemMeta(yesMeta);
         // Slot 11 confirms, and slots 15 and 13 cancel. The three confirmation menus share this
         // layout, and the click handler depends on it.
         menu.setItem(11, yesItem);
         ItemStack noItem = new ItemStack(Material.WOOL, 1, DyeColor.RED.getWoolData());
         ItemMeta noMeta = noItem.getItemMeta();
         noMeta.setDisplayName(ChatColor.RED + "No, cancel");
         noItem.setItemMeta(noMeta);
         menu.setItem(15, noItem);
         ItemStack backItem = new ItemStack(Material.ARROW, 1);
         ItemMeta backMeta = backItem.getItemMeta();
         backMeta.setDisplayName(ChatColor.GREEN + "Back");
         backItem.setItemMeta(backMeta);
         menu.setItem(13, backItem);
         player.openInventory(menu);
      } else {
         player.sendMessage(PREFIX + ChatColor.RED + "Transfer target is no longer available.");
         this.openAddMembersMenu(player, destinationTeamId);
      }
   }

   private void openRemoveConfirmMenu(Player player, int teamId, UUID targetId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else {
         // The name is looked up only for the lore. The context keeps the UUID, so removal works
         // even when no name is known.
         OfflinePlayer target = Bukkit.getOfflinePlayer(targetId);
         String targetName = target.getName() == null ? targetId.toString() : target.getName();
         this.clearPlayerContexts(player.getUniqueId());
         this.removeMemberTeamContext.put(player.getUniqueId(), teamId);
         this.removeMemberTargetContext.put(player.getUniqueId(), targetId);
         Inventory menu = Bukkit.createInventory(null, 27, TEAM_REMOVE_CONFIRM_TITLE);
         this.fillBorder(menu);
         ItemStack yesItem = new ItemStack(Material.WOOL, 1, DyeColor.RED.getWoolData());
         ItemMeta yesMeta = yesItem.getItemMeta();
         yesMeta.setDisplayName(ChatColor.RED + "Yes, remove player");
         List<String> yesLore = new ArrayList<>();
         yesLore.add(ChatColor.GRAY + "Remove " + targetName + " from " + this.getTeamColor(team.color) + team.name);
         yesMeta.setLore(yesLore);
         yesItem.setItemMeta(yesMeta);
         menu.setItem(11, yesItem);
         ItemStack noItem = new ItemStack(Material.WOOL, 1, DyeColor.LIME.getWoolData());
         ItemMeta noMeta = noItem.getItemMeta();
         noMeta.setDisplayName(ChatColor.GREEN + "No, keep player");
         noItem.setItemMeta(noMeta);
         menu.setItem(15, noItem);
         ItemStack backItem = new ItemStack(Material.ARROW, 1);
         ItemMeta backMeta = backItem.getItemMeta();
         backMeta.setDisplayName(ChatColor.GREEN + "Back");
         backItem.setItemMeta(backMeta);
         menu.setItem(13, backItem);
         player.openInventory(menu);
      }
   }

   private void openDeleteConfirmMenu(Player player, int teamId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else {
         this.clearPlayerContexts(player.getUniqueId());
         this.deleteConfirmContext.put(player.getUniqueId(), teamId);
         Inventory menu = Bukkit.createInventory(null, 27, TEAM_DELETE_CONFIRM_TITLE);
         this.fillBorder(menu);
         ItemStack yesItem = new ItemStack(Material.WOOL, 1, DyeColor.RED.getWoolData());
         ItemMeta yesMeta = yesItem.getItemMeta();
         yesMeta.setDisplayName(ChatColor.RED + "Yes, delete team");
         List<String> yesLore = new ArrayList<>();
         yesLore.add(ChatColor.GRAY + "This will permanently delete " + this.getTeamColor(team.color) + team.name + ChatColor.GRAY + ".");
         yesMeta.setLore(yesLore);
         yesItem.setItemMeta(yesMeta);
         menu.setItem(11, yesItem);
         ItemStack noItem = new ItemStack(Material.WOOL, 1, DyeColor.LIME.getWoolData());
         ItemMeta noMeta = noItem.getItemMeta();
         noMeta.setDisplayName(ChatColor.GREEN + "No, keep team");
         noItem.setItemMeta(noMeta);
         menu.setItem(15, noItem);
         ItemStack backItem = new ItemStack(Material.ARROW, 1);
         ItemMeta backMeta = backItem.getItemMeta();
         backMeta.setDisplayName(ChatColor.GREEN + "Back");
         backItem.setItemMeta(backMeta);
         menu.setItem(13, backItem);
         player.openInventory(menu);
      }
   }

   /**
    * Maps a dye colour to the nearest chat colour. Several dyes share one chat colour (brown and
    * orange give gold; magenta and pink give light purple; silver and white give white), and
    * anything unlisted falls back to white.
    */
   private ChatColor getTeamColor(DyeColor color) {
      switch(color) {
      case BLACK:
         return ChatColor.DARK_GRAY;
      case BLUE:
         return ChatColor.BLUE;
      case BROWN:
         return ChatColor.GOLD;
      case CYAN:
         return ChatColor.DARK_AQUA;
      case GRAY:
         return ChatColor.GRAY;
      case GREEN:
         return ChatColor.DARK_GREEN;
      case LIGHT_BLUE:
         return ChatColor.AQUA;
      case LIME:
         return ChatColor.GREEN;
      case MAGENTA:
         return ChatColor.LIGHT_PURPLE;
      case ORANGE:
         return ChatColor.GOLD;
      case PINK:
         return ChatColor.LIGHT_PURPLE;
      case PURPLE:
         return ChatColor.DARK_PURPLE;
      case RED:
         return ChatColor.RED;
      case SILVER:
         return ChatColor.WHITE;
      case WHITE:
         return ChatColor.WHITE;
      case YELLOW:
         return ChatColor.YELLOW;
      default:
         return ChatColor.WHITE;
      }
   }

   public ChatColor getTeamChatColor(DyeColor color) {
      return this.getTeamColor(color);
   }

   /**
    * Lower-cases everything and then upper-cases only the first character, so underscores stay:
    * LIGHT_BLUE becomes "Light_blue".
    */
   private String capitalize(String text) {
      String lower = text.toLowerCase();
      return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
   }

   /**
    * Picks uniformly among all dye colours, without checking the colours existing teams already
    * use, so two teams can end up with the same colour.
    */
   private DyeColor getRandomTeamColor() {
      DyeColor[] colors = DyeColor.values();
      return colors[this.random.nextInt(colors.length)];
   }

   /**
    * Linear search in team insertion order. Returns the first team whose members contain the id,
    * or null if none does.
    */
   public TeamData getTeamByPlayer(UUID playerId) {
      Iterator<TeamData> teamIterator = this.teams.values().iterator();

      TeamData team;
      do {
         if (!teamIterator.hasNext()) {
            return null;
         }

         team = teamIterator.next();
      } while(!team.members.contains(playerId));

      return team;
   }

   /**
    * A player without a team gets a null team, which isInsideBaseSquare treats as outside.
    */
   public boolean isInsideTeamBase(Player player, Location location) {
      TeamData team = this.getTeamByPlayer(player.getUniqueId());
      return this.isInsideBaseSquare(location, team, 0.0D);
   }

   /**
    * The base is a square in X and Z of half side baseRadius plus the non-negative extraDistance,
    * centred on the center block, and any Y height counts. Example: center X=100, radius 10, extra
    * 0 gives X 90 to 110 inclusive, so a block at X=111 is outside.
    */
   private boolean isInsideBaseSquare(Location location, TeamData team, double extraDistance) {
      if (location != null && location.getWorld() != null) {
         if (team != null && team.baseCenter != null && team.baseCenter.getWorld() != null && team.baseRadius > 0) {
            // A location in another world is never inside, even when its coordinates fall within
            // the square.
            if (!location.getWorld().equals(team.baseCenter.getWorld())) {
               return false;
            } else {
               double halfSide = (double)team.baseRadius + Math.max(0.0D, extraDistance);
               double deltaX = Math.abs((double)(location.getBlockX() - team.baseCenter.getBlockX()));
               double deltaZ = Math.abs((double)(location.getBlockZ() - team.baseCenter.getBlockZ()));
               return deltaX <= halfSide && deltaZ <= halfSide;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Moves a player: removes them from the first team found holding them, then adds them to the
    * selected team, so a player ends up in one team when they started in at most one.
    */
   private void addPlayerToTeam(TeamData selectedTeam, UUID playerId) {
      TeamData oldTeam = this.getTeamByPlayer(playerId);
      if (oldTeam != null) {
         oldTeam.members.remove(playerId);
      }

      selectedTeam.members.add(playerId);
      this.requestSave();
   }

   private void removePlayerFromTeam(TeamData team, UUID playerId) {
      team.members.remove(playerId);
      this.requestSave();
   }

   public boolean assignOnlinePlayersRandomlyBalanced() {
      return this.assignOnlinePlayersRandomlyBalanced(null);
   }

   /**
    * Reassigns the chosen players evenly at random. A null world means every online player;
    * otherwise only players in that world. Returns false when there are no teams or no players to
    * assign; otherwise it saves and returns true.
    */
   public boolean assignOnlinePlayersRandomlyBalanced(World world) {
      if (this.teams.isEmpty()) {
         return false;
      } else {
         List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
         if (onlinePlayers.isEmpty()) {
            return false;
         } else {
            if (world != null) {
               List<Player> worldPlayers = new ArrayList<>();
               Iterator<Player> playerIterator = onlinePlayers.iterator();

               while(true) {
                  while(playerIterator.hasNext()) {
                     Player onlinePlayer = playerIterator.next();
                     if (onlinePlayer != null && onlinePlayer.getWorld() != null && onlinePlayer.getWorld().equals(world)) {
                        worldPlayers.add(onlinePlayer);
                     }
                  }

                  // Players in other worlds are left out of the list, so their current memberships
                  // are not touched below.
                  onlinePlayers = worldPlayers;
                  break;
               }
            }

            if (onlinePlayers.isEmpty()) {
               return false;
            } else {
               Set<UUID> onlineIds = new HashSet<>();
               Iterator<Player> playerIterator = onlinePlayers.iterator();

               while(playerIterator.hasNext()) {
                  Player onlinePlayer = playerIterator.next();
                  if (onlinePlayer != null) {
                     onlineIds.add(onlinePlayer.getUniqueId());
                  }
               }

               Iterator<TeamData> teamIterator = this.teams.values().iterator();

               while(teamIterator.hasNext()) {
                  TeamData team = teamIterator.next();
                  // Every selected player is removed from all teams first, so the round-robin
                  // below starts them from nothing and nobody ends up in two teams.
                  team.members.removeIf(onlineIds::contains);
               }

               List<TeamData> availableTeams = new ArrayList<>(this.teams.values());
               // Shuffling both lists randomises who goes where, and which teams receive the extra
               // players when the counts do not divide evenly.
               Collections.shuffle(onlinePlayers, this.random);
               Collections.shuffle(availableTeams, this.random);
               int teamCount = availableTeams.size();

               for(int index = 0; index < onlinePlayers.size(); ++index) {
                  Player onlinePlayer = onlinePlayers.get(index);
                  if (onlinePlayer != null) {
                     // Round-robin over the shuffled teams. Example: 7 players and 3 teams give
                     // new-member counts of 3, 2 and 2, with the extra player going to the first
                     // team in shuffled order.
                     TeamData targetTeam = availableTeams.get(index % teamCount);
                     targetTeam.members.add(onlinePlayer.getUniqueId());
                  }
               }

               this.requestSave();
               return true;
            }
         }
      }
   }

   /**
    * Finds a member by a name shown in the members menu. Case is ignored, and surrounding spaces
    * in the search text are trimmed. Returns null when no member matches.
    */
   private UUID findTeamMemberIdByName(TeamData team, String targetName) {
      if (team != null && targetName != null) {
         String normalized = targetName.trim();
         Iterator<UUID> memberIterator = team.members.iterator();

         UUID memberId;
         Player online;
         String memberName;
         do {
            if (!memberIterator.hasNext()) {
               return null;
            }

            memberId = memberIterator.next();
            online = Bukkit.getPlayer(memberId);
            memberName = online != null ? online.getName() : Bukkit.getOfflinePlayer(memberId).getName();
            if (memberName != null && memberName.equalsIgnoreCase(normalized)) {
               return memberId;
            }
         } while(memberName != null || !memberId.toString().equalsIgnoreCase(normalized));

         return memberId;
      } else {
         return null;
      }
   }

   /**
    * Returns the team at a zero-based position in insertion order, or null past the end. This
    * matches the order openTeamListMenu used to fill its slots.
    */
   private TeamData getTeamBySlot(int slot) {
      int index = 0;
      Iterator<TeamData> teamIterator = this.teams.values().iterator();

      while(teamIterator.hasNext()) {
         TeamData team = teamIterator.next();
         if (index == slot) {
            return team;
         }

         ++index;
      }

      return null;
   }

   /**
    * Called on the async chat thread. It consumes any pending rename or radius prompt of the
    * speaker, hides that message from chat, and applies the input in a main-thread task.
    */
   public void handleChat(AsyncPlayerChatEvent event) {
      final Player player = event.getPlayer();
      // All three pending entries are removed on every chat message, so any message answers and
      // ends the prompt, whatever its content.
      final Integer teamId = this.renamePending.remove(player.getUniqueId());
      final Integer baseTeamId = this.baseRadiusPending.remove(player.getUniqueId());
      final Location baseCenter = this.baseCenterPending.remove(player.getUniqueId());
      if (teamId != null || baseTeamId != null) {
         event.setCancelled(true);
         // The event is cancelled and the recipients are cleared, so the typed name or radius is
         // not shown to anyone.
         event.getRecipients().clear();
         final String newName = event.getMessage().trim();
         // The rest runs as a scheduler task on the main thread, where the non-concurrent team
         // map, the menus and the Bukkit API are used.
         this.plugin.getServer().getScheduler().runTask(this.plugin, new Runnable() {
            public void run() {
               TeamData team;
               // If both prompts were pending, the radius prompt is handled and the rename is
               // dropped.
               if (baseTeamId != null) {
                  team = TeamManager.this.teams.get(baseTeamId);
                  if (team == null) {
                     player.sendMessage(TeamManager.PREFIX + ChatColor.RED + "This team no longer exists.");
                     TeamManager.this.openTeamListMenu(player);
                     return;
                  }

                  try {
                     // Only a plain integer is accepted: "15" gives radius 15, "0" and "-3" are
                     // refused by the check below, and "abc" or "1.5" throw NumberFormatException
                     // and reach the catch.
                     int radius = Integer.parseInt(newName);
                     if (radius <= 0) {
                        player.sendMessage(TeamManager.PREFIX + ChatColor.RED + "Radius must be greater than 0.");
                        TeamManager.this.openTeamEditor(player, baseTeamId);
                        return;
                     }

                     team.baseCenter = baseCenter == null ? null : baseCenter.clone();
                     team.baseRadius = radius;
                     // A new center or radius changes the square the chests are searched in, so
                     // the cached capture zone is dropped.
                     TeamManager.this.invalidateCaptureBounds(team.id);
                     TeamManager.this.requestSave();
                     player.sendMessage(TeamManager.PREFIX + ChatColor.GREEN + "Base radius set to " + radius + " blocks.");
                     TeamManager.this.openTeamEditor(player, baseTeamId);
                  } catch (NumberFormatException exception) {
                     player.sendMessage(TeamManager.PREFIX + ChatColor.RED + "Please type a valid number.");
                     TeamManager.this.openTeamEditor(player, baseTeamId);
                  }
               } else {
                  team = TeamManager.this.teams.get(teamId);
                  if (team == null) {
                     player.sendMessage(TeamManager.PREFIX + ChatColor.RED + "This team no longer exists.");
                     TeamManager.this.openTeamListMenu(player);
                     return;
                  }

                  if (newName.isEmpty()) {
                     player.sendMessage(TeamManager.PREFIX + ChatColor.RED + "Team name cannot be empty.");
                     TeamManager.this.openTeamEditor(player, teamId);
                     return;
                  }

                  // Colour codes are stripped from the name. Because trimming happened earlier, a
                  // name of spaces is refused as empty, while a name made only of colour codes
                  // passes that check and is stored as an empty string.
                  team.name = ChatColor.stripColor(newName);
                  TeamManager.this.requestSave();
                  player.sendMessage(TeamManager.PREFIX + ChatColor.GREEN + "Team renamed to " + team.name + ".");
                  TeamManager.this.openTeamEditor(player, teamId);
               }

            }
         });
      }
   }

   /**
    * Rebuilds each online player's chat display name, tab-list name and nametag colour from their
    * nickname or account name and their team colour. The colour is only applied while coloured
    * names are enabled in the settings.
    */
   public void updatePlayerDisplayNames() {
      Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
      Iterator<? extends Player> playerIterator = Bukkit.getOnlinePlayers().iterator();

      while(playerIterator.hasNext()) {
         Player player = playerIterator.next();
         String baseName = this.getPlayerBaseName(player);
         TeamData team = this.getTeamByPlayer(player.getUniqueId());
         String coloredName;
         if (team != null && this.settingsManager.isColoredNamesEnabled()) {
            ChatColor color = this.getTeamChatColor(team.color);
            coloredName = color + baseName;
         } else {
            coloredName = baseName;
         }

         player.setDisplayName(coloredName);
         // The tab-list name is cut to 16 characters, and the colour code counts as two of them.
         player.setPlayerListName(coloredName.length() > 16 ? coloredName.substring(0, 16) : coloredName);
         // The nametag shows the scoreboard prefix before the player's own name, so only the
         // colour goes into it.
         this.applyNametagViaScoreboard(player, board, coloredName.substring(0, coloredName.length() - baseName.length()));
      }

   }

   /**
    * Uses one scoreboard team per player on the main scoreboard, named "fk_" plus the player name
    * cut to 16 characters. The given text is split into a prefix and a suffix of up to 16
    * characters each. Example: a 20-character name becomes a 16-character prefix and a 4-character
    * suffix. Anything past 32 characters is dropped.
    */
   private void applyNametagViaScoreboard(Player player, Scoreboard board, String displayName) {
      // "fk_" takes 3 of the 16 allowed characters, so only the first 13 characters of the player
      // name stay. Names that share those 13 characters share one scoreboard team.
      String teamName = "fk_" + player.getName();
      if (teamName.length() > 16) {
         teamName = teamName.substring(0, 16);
      }

      Team sbTeam = board.getTeam(teamName);
      if (sbTeam == null) {
         sbTeam = board.registerNewTeam(teamName);
      }

      String prefix = "";
      String suffix = "";
      if (displayName.length() <= 16) {
         prefix = displayName;
      } else if (displayName.length() <= 32) {
         prefix = displayName.substring(0, 16);
         suffix = displayName.substring(16);
      } else {
         prefix = displayName.substring(0, 16);
         suffix = displayName.substring(16, 32);
      }

      sbTeam.setPrefix(prefix);
      sbTeam.setSuffix(suffix);
      // The entry is added only once. Later calls just update the prefix and suffix of the
      // existing team.
      if (!sbTeam.hasEntry(player.getName())) {
         sbTeam.addEntry(player.getName());
      }

   }

   /**
    * A null, empty or whitespace-only nickname removes the entry, so getPlayerBaseName falls back
    * to the account name.
    */
   public void setPlayerNickname(UUID playerId, String nickname) {
      if (playerId != null) {
         if (nickname != null && !nickname.trim().isEmpty()) {
            this.playerNicknames.put(playerId, nickname);
         } else {
            this.playerNicknames.remove(playerId);
         }

      }
   }

   public String getPlayerNickname(UUID playerId) {
      return playerId == null ? null : this.playerNicknames.get(playerId);
   }

   public String getPlayerBaseName(Player player) {
      if (player == null) {
         return "";
      } else {
         String nickname = this.getPlayerNickname(player.getUniqueId());
         return nickname != null && !nickname.trim().isEmpty() ? nickname : player.getName();
      }
   }

   /**
    * For every online viewer, the player is hidden and shown again, so each viewer's client is
    * sent that player anew. Nothing happens for a null or offline player.
    */
   public void refreshPlayerAppearance(Player player) {
      if (player != null && player.isOnline()) {
         Iterator<? extends Player> playerIterator = Bukkit.getOnlinePlayers().iterator();

         while(playerIterator.hasNext()) {
            Player online = playerIterator.next();
            if (online != null && online.isOnline()) {
               online.hidePlayer(player);
               online.showPlayer(player);
            }
         }

      }
   }

   /**
    * Calls the server's internal player object through reflection: getHandle on the runtime player
    * class, then setCustomName(String) and setCustomNameVisible(boolean). Any reflective failure,
    * such as a missing method, is swallowed, and nothing changes.
    */
   private void applyNmsCustomName(Player player, String customName) {
      try {
         Method getHandleMethod = player.getClass().getMethod("getHandle");
         Object handle = getHandleMethod.invoke(player);
         if (handle == null) {
            return;
         }

         Method setCustomName = handle.getClass().getMethod("setCustomName", String.class);
         Method setCustomNameVisible = handle.getClass().getMethod("setCustomNameVisible", Boolean.TYPE);
         setCustomName.invoke(handle, customName);
         setCustomNameVisible.invoke(handle, Boolean.TRUE);
      } catch (Exception e) {
      }

   }

   /**
    * Only players in a team get formatted chat. For them the original event is always cancelled
    * and the message is re-sent by hand, while messages from players without a team pass through
    * untouched.
    */
   public void formatChat(AsyncPlayerChatEvent event) {
      TeamData team = this.getTeamByPlayer(event.getPlayer().getUniqueId());
      if (team != null) {
         String message = event.getMessage();
         String teamPrefix = this.getTeamColor(team.color) + "[" + team.name + "] " + ChatColor.RESET;
         event.setCancelled(true);
         if (message.startsWith(":")) {
            // A leading colon sends the message to everyone, without the colon and surrounding
            // spaces: ":  hi" becomes "hi", and a lone ":" becomes an empty message.
            String globalMessage = message.length() > 1 ? message.substring(1).trim() : "";
            Bukkit.broadcastMessage(ChatColor.GOLD + "[Global] " + teamPrefix + this.getPlayerBaseName(event.getPlayer()) + ChatColor.GRAY + ": " + ChatColor.WHITE + globalMessage);
         } else {
            Iterator<? extends Player> playerIterator = Bukkit.getOnlinePlayers().iterator();

            while(playerIterator.hasNext()) {
               Player onlinePlayer = playerIterator.next();
               TeamData recipientTeam = this.getTeamByPlayer(onlinePlayer.getUniqueId());
               // Without the prefix, only online players whose team has the same id receive the
               // message, including the sender.
               if (recipientTeam != null && recipientTeam.id == team.id) {
                  onlinePlayer.sendMessage(ChatColor.GREEN + "[Team] " + teamPrefix + this.getPlayerBaseName(event.getPlayer()) + ChatColor.GRAY + ": " + ChatColor.WHITE + message);
               }
            }
         }

      }
   }

   /**
    * Dispatches clicks in every team menu, recognised by its title. The editor is matched by
    * prefix because its title ends in a team name and may be cut. Every click in these menus is
    * cancelled, so items cannot be taken, and players who are not operators only get the menu
    * closed.
    */
   public void handleMenuClick(InventoryClickEvent event) {
      if (event.getWhoClicked() != null) {
         if (event.getInventory() != null) {
            if (event.getInventory().getTitle() != null) {
               if (event.getWhoClicked() instanceof Player) {
                  Player player = (Player)event.getWhoClicked();
                  String title = event.getInventory().getTitle();
                  if (TEAM_LIST_TITLE.equals(title) || title.startsWith(TEAM_EDITOR_TITLE_PREFIX) || TEAM_COLORS_TITLE.equals(title) || TEAM_MEMBERS_TITLE.equals(title) || TEAM_ADD_MEMBERS_TITLE.equals(title) || TEAM_TRANSFER_CONFIRM_TITLE.equals(title) || TEAM_DELETE_CONFIRM_TITLE.equals(title) || TEAM_REMOVE_CONFIRM_TITLE.equals(title)) {
                     event.setCancelled(true);
                     if (!player.isOp()) {
                        player.closeInventory();
                        player.sendMessage(PREFIX + ChatColor.RED + "You do not have the required permissions.");
                     } else if (TEAM_LIST_TITLE.equals(title)) {
                        TeamData team;
                        // A raw slot below the menu size refers to the menu itself, so slot 40
                        // here is the Create button and not a slot of the player's own inventory.
                        if (event.getRawSlot() == TEAM_LIST_CREATE_SLOT) {
                           // The id is taken from the counter and then incremented, so ids stay
                           // unique among teams created while the counter is kept.
                           int teamId = this.nextTeamNumber;
                           team = new TeamData(teamId, "Team" + teamId);
                           team.color = this.getRandomTeamColor();
                           this.teams.put(teamId, team);
                           ++this.nextTeamNumber;
                           this.requestSave();
                           player.sendMessage(PREFIX + ChatColor.GREEN + "Created " + team.name + ".");
                           this.openTeamEditor(player, teamId);
                        } else if (event.getRawSlot() == 42) {
                           boolean assigned = this.assignOnlinePlayersRandomlyBalanced(player.getWorld());
                           if (assigned) {
                              this.updatePlayerDisplayNames();
                              this.requestSave();
                              player.sendMessage(PREFIX + ChatColor.GREEN + "Players from this world were randomized into teams.");
                           } else {
                              player.sendMessage(PREFIX + ChatColor.RED + "No players in this world could be randomized.");
                           }
                        } else {
                           List<Integer> contentSlots = this.getInnerSlots54(TEAM_LIST_CREATE_SLOT);
                           contentSlots.remove(Integer.valueOf(42));
                           // The content-slot list is rebuilt exactly as the menu built it, and
                           // the slot's position in it is the team's index. Example: raw slot 10
                           // gives index 0, the first team; slot 19 gives index 7; a border slot
                           // gives -1 and is ignored.
                           int teamIndex = contentSlots.indexOf(event.getRawSlot());
                           team = teamIndex < 0 ? null : this.getTeamBySlot(teamIndex);
                           if (team != null) {
                              this.openTeamEditor(player, team.id);
                           }
                        }
                     } else if (title.startsWith(TEAM_EDITOR_TITLE_PREFIX)) {
                        Integer teamId = this.editorContext.get(player.getUniqueId());
                        if (teamId != null && this.teams.containsKey(teamId)) {
                           // These slot numbers must match the layout drawn in openTeamEditor.
                           if (event.getRawSlot() == 11) {
                              this.renamePending.put(player.getUniqueId(), teamId);
                              player.closeInventory();
                              player.sendMessage(PREFIX + ChatColor.YELLOW + "Type the team name in chat.");
                           } else if (event.getRawSlot() == 13) {
                              this.openTeamColorsMenu(player, teamId);
                           } else if (event.getRawSlot() == 15) {
                              this.openMembersMenu(player, teamId);
                           } else if (event.getRawSlot() == 22) {
                              this.promptBaseRadius(player, teamId);
                           } else if (event.getRawSlot() == 20) {
                              this.teleportToTeamBase(player, teamId);
                           } else if (event.getRawSlot() == 24) {
                              this.openAddMembersMenu(player, teamId);
                           } else if (event.getRawSlot() == 31) {
                              this.openDeleteConfirmMenu(player, teamId);
                           } else if (event.getRawSlot() == TEAM_MENU_BACK_SLOT) {
                              this.openTeamListMenu(player);
                           }
                        } else {
                           this.openTeamListMenu(player);
                        }
                     } else if (TEAM_COLORS_TITLE.equals(title)) {
                        Integer teamId = this.colorContext.get(player.getUniqueId());
                        TeamData team = teamId == null ? null : this.teams.get(teamId);
                        if (team == null) {
                           this.openTeamListMenu(player);
                           return;
                        }

                        if (event.getRawSlot() == TEAM_MENU_BACK_SLOT) {
                           this.openTeamEditor(player, teamId);
                           return;
                        }

                        // Only wool in the top 54 slots counts. Border panes and the player's own
                        // inventory are ignored, and the colour comes from the wool's data value,
                        // not from its slot.
                        if (event.getRawSlot() >= 0 && event.getRawSlot() < 54 && event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.WOOL) {
                           team.color = DyeColor.getByWoolData(event.getCurrentItem().getData().getData());
                           this.requestSave();
                           player.sendMessage(PREFIX + ChatColor.GREEN + "Team color updated.");
                           this.openTeamEditor(player, teamId);
                        }
                     } else if (TEAM_MEMBERS_TITLE.equals(title)) {
                        Integer teamId = this.membersContext.get(player.getUniqueId());
                        if (teamId != null && this.teams.containsKey(teamId)) {
                           if (event.getRawSlot() == TEAM_MENU_BACK_SLOT) {
                              this.openTeamEditor(player, teamId);
                           } else if (event.getRawSlot() >= 0 && event.getRawSlot() < 54 && event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.SKULL_ITEM) {
                              ItemMeta meta = event.getCurrentItem().getItemMeta();
                              if (meta == null || meta.getDisplayName() == null) {
                                 return;
                              }

                              String targetName = ChatColor.stripColor(meta.getDisplayName());
                              TeamData team = this.teams.get(teamId);
                              UUID targetId = this.findTeamMemberIdByName(team, targetName);
                              if (targetId == null) {
                                 player.sendMessage(PREFIX + ChatColor.RED + "This player is no longer in the team.");
                                 this.openMembersMenu(player, teamId);
                                 return;
                              }

                              this.openRemoveConfirmMenu(player, teamId, targetId);
                           }
                        } else {
                           this.openTeamListMenu(player);
                        }
                     } else {
                        if (TEAM_ADD_MEMBERS_TITLE.equals(title)) {
                           Integer teamId = this.addMembersContext.get(player.getUniqueId());
                           TeamData team = teamId == null ? null : this.teams.get(teamId);
                           if (team == null) {
                              this.openTeamListMenu(player);
                              return;
                           }

                           if (event.getRawSlot() == TEAM_MENU_BACK_SLOT) {
                              this.openTeamEditor(player, teamId);
                              return;
                           }

                           if (event.getRawSlot() >= 0 && event.getRawSlot() < 54 && event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.SKULL_ITEM) {
                              ItemMeta meta = event.getCurrentItem().getItemMeta();
                              if (meta == null || meta.getDisplayName() == null) {
                                 return;
                              }

                              String targetName = ChatColor.stripColor(meta.getDisplayName());
                              // An exact online-name lookup. A player who has logged out since the
                              // menu was drawn is reported, and the menu is redrawn.
                              Player target = Bukkit.getPlayerExact(targetName);
                              if (target == null) {
                                 player.sendMessage(PREFIX + ChatColor.RED + "This player is no longer online.");
                                 this.openAddMembersMenu(player, teamId);
                                 return;
                              }

                              TeamData oldTeam = this.getTeamByPlayer(target.getUniqueId());
                              // A player in another team is not moved at once but goes through the
                              // transfer confirmation.
                              if (oldTeam != null && oldTeam.id != team.id) {
                                 this.openTransferConfirmMenu(player, teamId, target.getUniqueId(), oldTeam.id);
                                 return;
                              }

                              this.addPlayerToTeam(team, target.getUniqueId());
                              this.requestSave();
                              player.sendMessage(PREFIX + ChatColor.GREEN + "Added " + target.getName() + " to " + team.name + ".");
                              this.openAddMembersMenu(player, teamId);
                              return;
                           }
                        } else {
                           if (TEAM_TRANSFER_CONFIRM_TITLE.equals(title)) {
                              // The destination team comes from addMembersContext, where
                              // openTransferConfirmMenu stored it.
                              Integer destinationTeamId = this.addMembersContext.get(player.getUniqueId());
                              Integer oldTeamId = this.transferOldTeamContext.get(player.getUniqueId());
                              UUID targetId = this.transferTargetContext.get(player.getUniqueId());
                              if (destinationTeamId == null || oldTeamId == null || targetId == null) {
                                 this.openTeamListMenu(player);
                                 return;
                              }

                              TeamData destinationTeam = this.teams.get(destinationTeamId);
                              TeamData oldTeam = this.teams.get(oldTeamId);
                              Player target = Bukkit.getPlayer(targetId);
                              if (destinationTeam == null || oldTeam == null || target == null) {
                                 player.sendMessage(PREFIX + ChatColor.RED + "Transfer target is no longer available.");
                                 this.openAddMembersMenu(player, destinationTeamId);
                                 return;
                              }

                              if (event.getRawSlot() == 11) {
                                 // addPlayerToTeam removes the target from whatever team holds
                                 // them, so the transfer works even if the target moved since the
                                 // menu opened.
                                 this.addPlayerToTeam(destinationTeam, targetId);
                                 this.requestSave();
                                 player.sendMessage(PREFIX + ChatColor.GREEN + "Transferred " + target.getName() + " from " + oldTeam.name + " to " + destinationTeam.name + ".");
                                 this.openAddMembersMenu(player, destinationTeamId);
                                 return;
                              }

                              if (event.getRawSlot() == 15 || event.getRawSlot() == 13) {
                                 player.sendMessage(PREFIX + ChatColor.YELLOW + "Transfer cancelled.");
                                 this.openAddMembersMenu(player, destinationTeamId);
                              }
                           } else {
                              OfflinePlayer target;
                              String targetName;
                              if (TEAM_REMOVE_CONFIRM_TITLE.equals(title)) {
                                 Integer teamId = this.removeMemberTeamContext.get(player.getUniqueId());
                                 UUID targetId = this.removeMemberTargetContext.get(player.getUniqueId());
                                 if (teamId == null || targetId == null) {
                                    this.openTeamListMenu(player);
                                    return;
                                 }

                                 TeamData team = this.teams.get(teamId);
                                 if (team == null) {
                                    player.sendMessage(PREFIX + ChatColor.RED + "Remove target is no longer available.");
                                    // The team is gone, yet the members menu is called with its
                                    // id. That call finds no team and falls back to the team list.
                                    this.openMembersMenu(player, teamId);
                                    return;
                                 }

                                 target = Bukkit.getOfflinePlayer(targetId);
                                 targetName = target.getName() == null ? targetId.toString() : target.getName();
                                 if (event.getRawSlot() == 11) {
                                    this.removePlayerFromTeam(team, targetId);
                                    this.requestSave();
                                    player.sendMessage(PREFIX + ChatColor.GREEN + "Removed " + targetName + " from " + team.name + ".");
                                    this.openMembersMenu(player, teamId);
                                    return;
                                 }

                                 if (event.getRawSlot() == 15 || event.getRawSlot() == 13) {
                                    player.sendMessage(PREFIX + ChatColor.YELLOW + "Remove cancelled.");
                                    this.openMembersMenu(player, teamId);
                                 }
                              } else if (TEAM_DELETE_CONFIRM_TITLE.equals(title)) {
                                 Integer teamId = this.deleteConfirmContext.get(player.getUniqueId());
                                 TeamData team = teamId == null ? null : this.teams.get(teamId);
                                 if (team == null) {
                                    this.openTeamListMenu(player);
                                    return;
                                 }

                                 if (event.getRawSlot() == 11) {
                                    // The team is removed together with its member list, so its
                                    // former members end up in no team.
                                    TeamData removed = this.teams.remove(teamId);
                                    if (removed != null) {
                                       this.invalidateCaptureBounds(removed.id);
                                       this.requestSave();
                                       player.sendMessage(PREFIX + ChatColor.RED + "Deleted " + removed.name + ".");
                                    }

                                    this.openTeamListMenu(player);
                                    return;
                                 }

                                 if (event.getRawSlot() == 15 || event.getRawSlot() == 13) {
                                    player.sendMessage(PREFIX + ChatColor.YELLOW + "Delete cancelled.");
                                    this.openTeamEditor(player, teamId);
                                 }
                              }
                           }
                        }
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * Returns the inner slots of a 54-slot menu row by row (rows 1 to 4, columns 1 to 7): 10 to 16,
    * 19 to 25, 28 to 34 and 37 to 43. The reserved slot is skipped, which leaves 27 slots.
    */
   private List<Integer> getInnerSlots54(int reservedSlot) {
      List<Integer> slots = new ArrayList<>();

      for(int row = 1; row <= 4; ++row) {
         for(int col = 1; col <= 7; ++col) {
            int slot = row * 9 + col;
            if (slot != reservedSlot) {
               slots.add(slot);
            }
         }
      }

      return slots;
   }

   private void fillBorder(Inventory menu) {
      ItemStack border = this.createBorderItem();
      int size = menu.getSize();
      int rows = size / 9;

      for(int slot = 0; slot < size; ++slot) {
         int row = slot / 9;
         int column = slot % 9;
         // The first and last rows and the first and last columns get a pane. A 27-slot menu keeps
         // only slots 10 to 16 free, which is why the confirmation menus use 11, 13 and 15.
         boolean isBorder = row == 0 || row == rows - 1 || column == 0 || column == 8;
         if (isBorder) {
            menu.setItem(slot, border);
         }
      }

   }

   private ItemStack createBorderItem() {
      // Data value 15 selects the pane's colour variant. The blank name hides the item's default
      // name.
      ItemStack item = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short)15);
      ItemMeta meta = item.getItemMeta();
      meta.setDisplayName(ChatColor.DARK_GRAY + " ");
      item.setItemMeta(meta);
      return item;
   }

   public void handleBlockPlace(BlockPlaceEvent event) {
      // A chest placed by a team member drops that player's team cache before the permission
      // check, so it happens even when the placement is refused.
      if (this.isChestBlock(event.getBlockPlaced() == null ? null : event.getBlockPlaced().getType())) {
         TeamData team = this.getTeamByPlayer(event.getPlayer().getUniqueId());
         if (team != null) {
            this.invalidateCaptureBounds(team.id);
         }
      }

      if (!this.canPlaceBlock(event.getPlayer(), event.getBlockPlaced())) {
         event.setCancelled(true);
         event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "You cannot place blocks here.");
      }

   }

   /**
    * Refuses the break when canBreakBlock says no, and tells the player why.
    */
   public void handleBlockBreak(BlockBreakEvent event) {
      if (!this.canBreakBlock(event.getPlayer(), event.getBlock())) {
         event.setCancelled(true);
         event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "You cannot break blocks inside an enemy base.");
      }

   }

   /**
    * Runs for a break that every listener has let through, so a refused break eliminates nobody.
    */
   public void handleChestBroken(BlockBreakEvent event) {
      if (this.isChestBlock(event.getBlock() == null ? null : event.getBlock().getType())) {
         // The team whose base square holds the chest is found by location, the first in map
         // order, not by who broke it.
         TeamData team = this.getTeamByLocation(event.getBlock() == null ? null : event.getBlock().getLocation());
         if (team != null) {
            this.invalidateCaptureBounds(team.id);
            // The team loses its base only when the assault-cap setting is on and the broken chest
            // was the last one inside the base square.
            if (this.settingsManager.isTntCapEnabled() && team.baseRadius > 0 && !this.hasAnyChestInBaseExcluding(team, event.getBlock().getLocation())) {
               this.eliminateTeamWithoutChest(team);
            }
         }
      }
   }

   /**
    * Reports whether any chest other than the one at the excluded position lies in the team's base
    * square. The search scans every height from 0 up to the world height limit, capped at 255, not
    * just near the center.
    */
   private boolean hasAnyChestInBaseExcluding(TeamData team, Location excludedLocation) {
      if (team != null && team.baseCenter != null && team.baseRadius > 0 && excludedLocation != null) {
         World world = team.baseCenter.getWorld();
         if (world == null) {
            return false;
         } else {
            int centerX = team.baseCenter.getBlockX();
            int centerY = team.baseCenter.getBlockY();
            int centerZ = team.baseCenter.getBlockZ();
            int minSearchX = centerX - team.baseRadius;
            int maxSearchX = centerX + team.baseRadius;
            int minSearchZ = centerZ - team.baseRadius;
            int maxSearchZ = centerZ + team.baseRadius;
            int minSearchY = 0;
            int maxSearchY = Math.min(world.getMaxHeight() - 1, 255);

            for(int x = minSearchX; x <= maxSearchX; ++x) {
               for(int z = minSearchZ; z <= maxSearchZ; ++z) {
                  for(int y = minSearchY; y <= maxSearchY; ++y) {
                     // The excluded block is skipped by position and world, because a break event
                     // fires while the block is still in the world and would otherwise be counted.
                     if (x != excludedLocation.getBlockX() || y != excludedLocation.getBlockY() || z != excludedLocation.getBlockZ() || !world.equals(excludedLocation.getWorld())) {
                        Material type = world.getBlockAt(x, y, z).getType();
                        if (this.isChestBlock(type)) {
                           return true;
                        }
                     }
                  }
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Takes away the team's base but keeps the team and its members. The cleared center and zero
    * radius make every base check treat the team as having no base.
    */
   private void eliminateTeamWithoutChest(TeamData team) {
      if (team != null) {
         team.baseCenter = null;
         team.baseRadius = 0;
         this.invalidateCaptureBounds(team.id);
         this.requestSave();
         Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "Team " + this.getTeamChatColor(team.color) + team.name + ChatColor.RED + " has been eliminated (no chest in base after assault cap).");
      }
   }

   /**
    * Returns the first team, in map order, whose base square holds the location, or null if none
    * does. Overlapping bases resolve to the earlier team.
    */
   private TeamData getTeamByLocation(Location location) {
      if (location != null && location.getWorld() != null) {
         Iterator<TeamData> teamIterator = this.teams.values().iterator();

         TeamData team;
         do {
            if (!teamIterator.hasNext()) {
               return null;
            }

            team = teamIterator.next();
         } while(!this.isInsideBaseSquare(location, team, 0.0D));

         return team;
      } else {
         return null;
      }
   }

   private boolean isChestBlock(Material material) {
      return material == Material.CHEST || material == Material.TRAPPED_CHEST;
   }

   public void invalidateCaptureBounds(int teamId) {
      this.captureBoundsCache.remove(teamId);
   }

   /**
    * Returns the capture zone of a team with a complete base, reusing a cached one up to 5 seconds
    * old. A null result is cached as well, so a missing chest is not searched for again within
    * that time.
    */
   public TeamManager.CaptureBounds getCaptureBounds(TeamData team) {
      if (team != null && team.baseCenter != null && team.baseCenter.getWorld() != null && team.baseRadius > 0) {
         long now = System.currentTimeMillis();
         TeamManager.CachedCaptureBounds cached = this.captureBoundsCache.get(team.id);
         if (cached != null && now - cached.computedAtMillis <= CAPTURE_BOUNDS_CACHE_MILLIS) {
            return cached.bounds;
         } else {
            TeamManager.CaptureBounds computed = this.computeCaptureBounds(team);
            this.captureBoundsCache.put(team.id, new TeamManager.CachedCaptureBounds(now, computed));
            return computed;
         }
      } else {
         return null;
      }
   }

   /**
    * Finds the box around all chests in the base square and widens it by one block on each side in
    * X and Z and one block upward. Example: chests at (5,64,5) and (7,64,9) give X 4 to 8, Y 64 to
    * 65 and Z 4 to 10.
    */
   private TeamManager.CaptureBounds computeCaptureBounds(TeamData team) {
      World world = team.baseCenter.getWorld();
      if (world == null) {
         return null;
      } else {
         int centerX = team.baseCenter.getBlockX();
         int centerY = team.baseCenter.getBlockY();
         int centerZ = team.baseCenter.getBlockZ();
         int minSearchX = centerX - team.baseRadius;
         int maxSearchX = centerX + team.baseRadius;
         int minSearchZ = centerZ - team.baseRadius;
         int maxSearchZ = centerZ + team.baseRadius;
         int minSearchY = 0;
         int maxSearchY = Math.min(world.getMaxHeight() - 1, 255);
         boolean foundChest = false;
         int chestMinX = 0;
         int chestMaxX = 0;
         int chestMinY = 0;
         int chestMaxY = 0;
         int chestMinZ = 0;
         int chestMaxZ = 0;

         // Reads every block of the square over the full height. Radius 10 means 21 × 21 × 256 =
         // 112,896 block reads, which is why results are cached.
         for(int x = minSearchX; x <= maxSearchX; ++x) {
            for(int z = minSearchZ; z <= maxSearchZ; ++z) {
               for(int y = minSearchY; y <= maxSearchY; ++y) {
                  Material type = world.getBlockAt(x, y, z).getType();
                  if (this.isChestBlock(type)) {
                     if (!foundChest) {
                        foundChest = true;
                        chestMinX = chestMaxX = x;
                        chestMinY = chestMaxY = y;
                        chestMinZ = chestMaxZ = z;
                     } else {
                        chestMinX = Math.min(chestMinX, x);
                        chestMaxX = Math.max(chestMaxX, x);
                        chestMinY = Math.min(chestMinY, y);
                        chestMaxY = Math.max(chestMaxY, y);
                        chestMinZ = Math.min(chestMinZ, z);
                        chestMaxZ = Math.max(chestMaxZ, z);
                     }
                  }
               }
            }
         }

         if (!foundChest) {
            return null;
         } else {
            int minX = chestMinX - 1;
            int maxX = chestMaxX + 1;
            int minY = chestMinY;
            // The top is raised by one block but capped at the world's highest block. The bottom
            // stays at the lowest chest.
            int maxY = Math.min(world.getMaxHeight() - 1, chestMaxY + 1);
            int minZ = chestMinZ - 1;
            int maxZ = chestMaxZ + 1;
            return new TeamManager.CaptureBounds(world, minX, maxX, minY, maxY, minZ, maxZ);
         }
      }
   }

   /**
    * Checks a block position against the zone's bounds, inclusive on every side, in the zone's
    * world only.
    */
   public boolean isInsideCaptureBounds(Location location, TeamManager.CaptureBounds bounds) {
      if (location != null && location.getWorld() != null && bounds != null && bounds.world != null) {
         if (!location.getWorld().equals(bounds.world)) {
            return false;
         } else {
            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();
            return x >= bounds.minX && x <= bounds.maxX && y >= bounds.minY && y <= bounds.maxY && z >= bounds.minZ && z <= bounds.maxZ;
         }
      } else {
         return false;
      }
   }

   /**
    * Prints base squares and capture zones. A player in a team sees only their own team; a player
    * without a team sees every team with a complete base.
    */
   public void showBaseBounds(Player player) {
      player.sendMessage(PREFIX + ChatColor.YELLOW + "Base limits:");
      TeamData playerTeam = this.getTeamByPlayer(player.getUniqueId());
      boolean showOnlyOwnTeam = playerTeam != null;
      boolean foundAny = false;
      Iterator<TeamData> teamIterator = this.teams.values().iterator();

      while(true) {
         while(true) {
            TeamData team;
            do {
               do {
                  do {
                     if (!teamIterator.hasNext()) {
                        if (!foundAny) {
                           if (showOnlyOwnTeam) {
                              player.sendMessage(ChatColor.RED + "Your team does not have a base configured.");
                           } else {
                              player.sendMessage(ChatColor.RED + "No team base configured.");
                           }
                        }

                        return;
                     }

                     team = teamIterator.next();
                  } while(team.baseCenter == null);
               } while(team.baseCenter.getWorld() == null);
            } while(team.baseRadius <= 0);

            // Teams without a center, a loaded world or a positive radius have already been
            // skipped by the loops above.
            if (!showOnlyOwnTeam || team == playerTeam) {
               foundAny = true;
               int minX = team.baseCenter.getBlockX() - team.baseRadius;
               int maxX = team.baseCenter.getBlockX() + team.baseRadius;
               int minZ = team.baseCenter.getBlockZ() - team.baseRadius;
               int maxZ = team.baseCenter.getBlockZ() + team.baseRadius;
               player.sendMessage(this.getTeamColor(team.color) + team.name + ChatColor.GRAY + " [" + team.baseCenter.getWorld().getName() + "]");
               player.sendMessage(ChatColor.GRAY + "Base square X:" + minX + " -> " + maxX + " | Z:" + minZ + " -> " + maxZ + " | Y(center):" + team.baseCenter.getBlockY());
               TeamManager.CaptureBounds bounds = this.getCaptureBounds(team);
               if (bounds == null) {
                  player.sendMessage(ChatColor.RED + "Capture zone: no chest found in base.");
               } else {
                  player.sendMessage(ChatColor.GREEN + "Capture zone X:" + bounds.minX + " -> " + bounds.maxX + " | Y:" + bounds.minY + " -> " + bounds.maxY + " | Z:" + bounds.minZ + " -> " + bounds.maxZ);
               }
            }
         }
      }
   }

   public void showBaseBoundsWithParticles(Player player) {
      this.showBaseBounds(player);
      if (player != null && player.isOnline()) {
         // The team filter is fixed when the display starts, so a team change during the display
         // does not change what is drawn.
         final TeamData playerTeam = this.getTeamByPlayer(player.getUniqueId());
         final boolean showOnlyOwnTeam = playerTeam != null;
         final TeamData teamToShow = playerTeam;
         final int maxTicks = 200;
         (new BukkitRunnable() {
            private int elapsedTicks = 0;

            public void run() {
               if (player.isOnline() && this.elapsedTicks < maxTicks) {
                  Iterator<TeamData> teamIterator = TeamManager.this.teams.values().iterator();

                  while(true) {
                     while(teamIterator.hasNext()) {
                        TeamData team = teamIterator.next();
                        if (team.baseCenter != null && team.baseCenter.getWorld() != null && team.baseRadius > 0 && (!showOnlyOwnTeam || team == teamToShow)) {
                           TeamManager.CaptureBounds bounds = TeamManager.this.getCaptureBounds(team);
                           if (bounds != null) {
                              TeamManager.this.renderCaptureBounds(player, bounds);
                           }
                        }
                     }

                     // The task runs every 10 ticks from the first tick, and the counter grows by
                     // 10 each run, so it draws 20 times and cancels at 200. It also stops early
                     // once the player goes offline.
                     this.elapsedTicks += 10;
                     return;
                  }
               } else {
                  this.cancel();
               }
            }
         }).runTaskTimer(this.plugin, 0L, 10L);
      }
   }

   /**
    * Draws the zone's 12 edges with flame effects, one marker per block, seen only by this player.
    * Markers sit in the middle of each block and 0.15 above its floor.
    */
   private void renderCaptureBounds(Player player, TeamManager.CaptureBounds bounds) {
      World world = bounds.world;
      if (world != null) {
         double bottomY = (double)bounds.minY + 0.15D;
         double topY = (double)bounds.maxY + 0.15D;

         int coordinate;
         for(coordinate = bounds.minX; coordinate <= bounds.maxX; ++coordinate) {
            this.playMarker(player, new Location(world, (double)coordinate + 0.5D, bottomY, (double)bounds.minZ + 0.5D));
            this.playMarker(player, new Location(world, (double)coordinate + 0.5D, bottomY, (double)bounds.maxZ + 0.5D));
            this.playMarker(player, new Location(world, (double)coordinate + 0.5D, topY, (double)bounds.minZ + 0.5D));
            this.playMarker(player, new Location(world, (double)coordinate + 0.5D, topY, (double)bounds.maxZ + 0.5D));
         }

         // The corners were already drawn by the X edges, so the Z edges skip them. Example: X 4
         // to 8, Z 4 to 10 and Y 64 to 65 give 20 + 20 + 8 = 48 markers.
         for(coordinate = bounds.minZ + 1; coordinate <= bounds.maxZ - 1; ++coordinate) {
            this.playMarker(player, new Location(world, (double)bounds.minX + 0.5D, bottomY, (double)coordinate + 0.5D));
            this.playMarker(player, new Location(world, (double)bounds.maxX + 0.5D, bottomY, (double)coordinate + 0.5D));
            this.playMarker(player, new Location(world, (double)bounds.minX + 0.5D, topY, (double)coordinate + 0.5D));
            this.playMarker(player, new Location(world, (double)bounds.maxX + 0.5D, topY, (double)coordinate + 0.5D));
         }

         for(coordinate = bounds.minY; coordinate <= bounds.maxY; ++coordinate) {
            double markerY = (double)coordinate + 0.15D;
            this.playMarker(player, new Location(world, (double)bounds.minX + 0.5D, markerY, (double)bounds.minZ + 0.5D));
            this.playMarker(player, new Location(world, (double)bounds.minX + 0.5D, markerY, (double)bounds.maxZ + 0.5D));
            this.playMarker(player, new Location(world, (double)bounds.maxX + 0.5D, markerY, (double)bounds.minZ + 0.5D));
            this.playMarker(player, new Location(world, (double)bounds.maxX + 0.5D, markerY, (double)bounds.maxZ + 0.5D));
         }

      }
   }

   private void teleportToTeamBase(Player player, int teamId) {
      TeamData team = this.teams.get(teamId);
      if (team == null) {
         player.sendMessage(PREFIX + ChatColor.RED + "This team no longer exists.");
         this.openTeamListMenu(player);
      } else if (team.baseCenter != null && team.baseCenter.getWorld() != null && team.baseRadius > 0) {
         // The stored center is the player's exact position when the prompt was given, so the
         // half-block offset is added to that position rather than to a block middle. Example:
         // (100.3, 64.0, -20.7) becomes (100.8, 65.0, -20.2).
         Location target = team.baseCenter.clone().add(0.5D, 1.0D, 0.5D);
         player.teleport(target);
         player.sendMessage(PREFIX + ChatColor.GREEN + "Teleported to " + this.getTeamColor(team.color) + team.name + ChatColor.GREEN + " base.");
         this.openTeamEditor(player, teamId);
      } else {
         player.sendMessage(PREFIX + ChatColor.RED + "This team has no base configured.");
         this.openTeamEditor(player, teamId);
      }
   }

   private void playMarker(Player player, Location location) {
      player.playEffect(location, Effect.MOBSPAWNER_FLAMES, 0);
   }

   /**
    * The checks run in a fixed order, and the first match decides. Creative mode, beds, the Nether
    * or the End, and the player's own base always allow placing. TNT, and fire placed with flint
    * and steel, are allowed when the assault-cap setting is on. An enemy base refuses everything
    * else.
    */
   private boolean canPlaceBlock(Player player, Block block) {
      if (player.getGameMode() == GameMode.CREATIVE) {
         return true;
      } else if (block == null) {
         return true;
      } else {
         String blockName = block.getType().name();
         // Beds are matched by material name, so different bed material names are all covered.
         if (blockName.equals("BED") || blockName.equals("BED_BLOCK") || blockName.endsWith("_BED")) {
            return true;
         } else {
            World world = block.getWorld();
            if (world != null && (world.getEnvironment() == World.Environment.NETHER || world.getEnvironment() == World.Environment.THE_END)) {
               return true;
            } else if (this.isInsideTeamBase(player, block.getLocation())) {
               return true;
            } else if (block.getType() == Material.TNT && this.settingsManager.isTntCapEnabled()) {
               return true;
            } else if (block.getType() == Material.FIRE && this.settingsManager.isTntCapEnabled() && player.getItemInHand() != null && player.getItemInHand().getType() == Material.FLINT_AND_STEEL) {
               return true;
            } else if (this.isLocationInsideEnemyBase(player, block.getLocation())) {
               return false;
            } else if (this.gameStateManager != null && this.gameStateManager.isRunning()) {
               if (this.settingsManager.isGloballyAllowedPlaceBlock(block.getType(), block.getData())) {
                  return true;
               } else {
                  return block.getY() <= this.settingsManager.getCavePlaceYLimit();
               }
            } else {
               return true;
            }
         }
      }
   }

   /**
    * True when the location lies in the base square of any team other than the player's own. For a
    * player without a team, every base counts as an enemy base.
    */
   public boolean isLocationInsideEnemyBase(Player player, Location location) {
      if (location != null && location.getWorld() != null) {
         TeamData playerTeam = this.getTeamByPlayer(player.getUniqueId());
         Iterator<TeamData> teamIterator = this.teams.values().iterator();

         TeamData team;
         do {
            if (!teamIterator.hasNext()) {
               return false;
            }

            team = teamIterator.next();
         } while(team.baseCenter == null || team.baseCenter.getWorld() == null || team.baseRadius <= 0 || !location.getWorld().equals(team.baseCenter.getWorld()) || !this.isInsideBaseSquare(location, team, 0.0D) || playerTeam != null && playerTeam.id == team.id);

         return true;
      } else {
         return false;
      }
   }

   /**
    * Like isLocationInsideEnemyBase, but each base square is widened by extraDistance, with
    * negatives treated as 0. Example: radius 10 and extra 5 match locations within 15 blocks of
    * the center on both X and Z.
    */
   public boolean isLocationWithinEnemyBaseDistance(Player player, Location location, int extraDistance) {
      if (location != null && location.getWorld() != null) {
         TeamData playerTeam = this.getTeamByPlayer(player.getUniqueId());
         double safeExtraDistance = (double)Math.max(0, extraDistance);
         Iterator<TeamData> teamIterator = this.teams.values().iterator();

         TeamData team;
         do {
            if (!teamIterator.hasNext()) {
               return false;
            }

            team = teamIterator.next();
         } while(team.baseCenter == null || team.baseCenter.getWorld() == null || team.baseRadius <= 0 || !location.getWorld().equals(team.baseCenter.getWorld()) || playerTeam != null && playerTeam.id == team.id || !this.isInsideBaseSquare(location, team, safeExtraDistance));

         return true;
      } else {
         return false;
      }
   }

   /**
    * Creative players may break anything. Inside an enemy base, only TNT, and fire while holding
    * flint and steel, may be broken, and only when the assault-cap setting is on. Elsewhere, the
    * first base in map order whose square holds the block decides.
    */
   private boolean canBreakBlock(Player player, Block block) {
      if (player.getGameMode() == GameMode.CREATIVE) {
         return true;
      } else if (this.isLocationInsideEnemyBase(player, block == null ? null : block.getLocation())) {
         if (block != null && block.getType() == Material.TNT && this.settingsManager.isTntCapEnabled()) {
            return true;
         } else if (block != null && block.getType() == Material.FIRE && this.settingsManager.isTntCapEnabled() && player.getItemInHand() != null && player.getItemInHand().getType() == Material.FLINT_AND_STEEL) {
            return true;
         } else {
            return false;
         }
      } else {
         TeamData playerTeam = this.getTeamByPlayer(player.getUniqueId());
         if (block != null && block.getWorld() != null) {
            Iterator<TeamData> teamIterator = this.teams.values().iterator();

            while(true) {
               TeamData team;
               do {
                  do {
                     do {
                        do {
                           if (!teamIterator.hasNext()) {
                              // No base square holds the block, so breaking is allowed.
                              return true;
                           }

                           team = teamIterator.next();
                        } while(team.baseCenter == null);
                     } while(team.baseRadius <= 0);
                  } while(team.baseCenter.getWorld() == null);
               } while(!block.getWorld().equals(team.baseCenter.getWorld()));

               if (!this.isInsideBaseSquare(block.getLocation(), team, 0.0D)) {
                  continue;
               }

               // Inside the player's own base, breaking is allowed; inside another team's base, it
               // is refused.
               if (playerTeam != null && team.id == playerTeam.id) {
                  return true;
               }

               return false;
            }
         } else {
            return false;
         }
      }
   }

   static {
      // The '&' colour codes are turned into chat colour codes once, at class load. Menu titles
      // are then compared against these exact strings.
      PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
      TEAM_LIST_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bTeams");
      TEAM_EDITOR_TITLE_PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bTeam Editor");
      TEAM_COLORS_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bTeam Colors");
      TEAM_MEMBERS_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bTeam Members");
      TEAM_ADD_MEMBERS_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bAdd Players");
      TEAM_TRANSFER_CONFIRM_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &cConfirm Transfer");
      TEAM_DELETE_CONFIRM_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &cConfirm Delete");
      TEAM_REMOVE_CONFIRM_TITLE = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &cConfirm Remove");
      TEAM_BASE_RADIUS_PROMPT = ChatColor.translateAlternateColorCodes('&', "&eType the base radius in chat.");
   }

   /**
    * Pairs a computed capture zone, possibly null, with its computation time, so getCaptureBounds
    * can judge its age.
    */
   private static class CachedCaptureBounds {
      private final long computedAtMillis;
      private final TeamManager.CaptureBounds bounds;

      private CachedCaptureBounds(long computedAtMillis, TeamManager.CaptureBounds bounds) {
         this.computedAtMillis = computedAtMillis;
         this.bounds = bounds;
      }
   }

   /**
    * Inclusive block bounds in one world. It is returned to callers, so its fields are final.
    */
   public static class CaptureBounds {
      public final World world;
      public final int minX;
      public final int maxX;
      public final int minY;
      public final int maxY;
      public final int minZ;
      public final int maxZ;

      public CaptureBounds(World world, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
         this.world = world;
         this.minX = minX;
         this.maxX = maxX;
         this.minY = minY;
         this.maxY = maxY;
         this.minZ = minZ;
         this.maxZ = maxZ;
      }
   }
}
