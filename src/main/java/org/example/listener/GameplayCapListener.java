package org.example.listener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.example.game.GameStateManager;
import org.example.settings.SettingsManager;
import org.example.team.TeamManager;

/**
 * Makes the caps and toggles of /fk settings act on the game: portal caps and Nether assault,
 * the PvP cap, ender pearls, potions, bucket assault, TNT climbing, charged creepers, the hunger
 * rate, the death limit and night vision. It also remembers the Nether side of every portal trip
 * for the HUD's portal arrow. A refused action is cancelled and the player gets one line saying
 * why.
 */
public class GameplayCapListener implements Listener {

    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");

    /**
     * Shared do-nothing action, used until setSaveAction supplies a real one.
     */
    private static final Runnable NO_OP = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final JavaPlugin plugin;
    private final TeamManager teamManager;
    private final SettingsManager settingsManager;
    private final GameStateManager gameStateManager;
    /**
     * One generator serves both the creeper charge roll and the hunger roll.
     */
    private final Random random = new Random();

    private Runnable saveAction = NO_OP;

    /**
     * Deaths used by each player in the current game. Saved as deaths.used.<uuid> and handed back
     * through setDeathCounts after a restart.
     */
    private final Map<UUID, Integer> deathCounts = new ConcurrentHashMap<>();

    /**
     * Nether-side portal locations, keyed by "world:x:y:z" of the portal block, so repeated trips
     * through the same portal keep a single entry.
     */
    private final Map<String, Location> netherPortalLinks = new ConcurrentHashMap<>();

    public GameplayCapListener(JavaPlugin plugin,
                               TeamManager teamManager,
                               SettingsManager settingsManager,
                               GameStateManager gameStateManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.settingsManager = settingsManager;
        this.gameStateManager = gameStateManager;
    }

    public void setSaveAction(Runnable saveAction) {
        // Null is replaced with a no-op, so callers never need to check saveAction.
        this.saveAction = saveAction == null ? NO_OP : saveAction;
    }

    /**
     * Replaces every count with the loaded ones. Negative counts are stored as 0.
     */
    public void setDeathCounts(Map<UUID, Integer> counts) {
        // Cleared first, so a null map leaves no counts at all.
        deathCounts.clear();
        if (counts == null) {
            return;
        }
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            // ConcurrentHashMap accepts no null key or value, so such entries are skipped.
            if (entry.getKey() != null && entry.getValue() != null) {
                deathCounts.put(entry.getKey(), Math.max(0, entry.getValue()));
            }
        }
    }

    /**
     * A copy, so the caller can iterate it while deaths keep being counted.
     */
    public Map<UUID, Integer> getDeathCountsSnapshot() {
        return new HashMap<>(deathCounts);
    }

    /**
     * A read-only view of the live map. The HUD reads it every second to find the nearest portal.
     */
    public Map<String, Location> getNetherPortalLinks() {
        // The view shows later trips as they are recorded, but nothing can be changed through it.
        return Collections.unmodifiableMap(netherPortalLinks);
    }

    /**
     * With ignoreCancelled, a trip another listener cancelled is neither checked nor recorded.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        // Without a destination nothing is checked or recorded.
        if (to == null || to.getWorld() == null) {
            return;
        }

        World.Environment destination = to.getWorld().getEnvironment();
        // The caps only guard the way in: a trip whose destination is the overworld is never
        // refused by them.
        if (destination == World.Environment.NETHER && !settingsManager.isNetherCapEnabled()) {
            event.setCancelled(true);
            player.sendMessage(PREFIX + ChatColor.RED + "The Nether " + describeOpening(settingsManager.getNetherCapDay()));
            return;
        }
        if (destination == World.Environment.THE_END && !settingsManager.isEndCapEnabled()) {
            event.setCancelled(true);
            player.sendMessage(PREFIX + ChatColor.RED + "The End " + describeOpening(settingsManager.getEndCapDay()));
            return;
        }

        // This check applies to every destination, the overworld included.
        if (!settingsManager.isNetherAssaultEnabled() && teamManager.isLocationInsideEnemyBase(player, to)) {
            event.setCancelled(true);
            player.sendMessage(PREFIX + ChatColor.RED + "Nether assault is disabled. This portal leads into an enemy base.");
            return;
        }

        // Going in, the Nether side is the destination. Coming out, it is where the player stood.
        if (destination == World.Environment.NETHER) {
            // Reached only when no check refused the trip, so refused trips leave no entry.
            recordNetherPortal(to);
        } else if (from != null && from.getWorld() != null
            && from.getWorld().getEnvironment() == World.Environment.NETHER) {
            recordNetherPortal(from);
        }
    }

    /**
     * Without ignoreCancelled, a hit another listener already cancelled still sends the message
     * below.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // When isPvpCapEnabled is true every hit passes; only damage to players is ever refused.
        if (settingsManager.isPvpCapEnabled() || !(event.getEntity() instanceof Player)) {
            return;
        }

        // The attacker is the player who hit, or the player who shot the projectile.
        Entity damager = event.getDamager();
        Player attacker = null;
        if (damager instanceof Player) {
            attacker = (Player) damager;
        } else if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
            attacker = (Player) ((Projectile) damager).getShooter();
        }

        // Hurting yourself, for example with your own arrow, is not PvP.
        if (attacker == null || attacker.equals(event.getEntity())) {
            return;
        }

        event.setCancelled(true);
        attacker.sendMessage(PREFIX + ChatColor.RED + "PvP " + describeOpening(settingsManager.getPvpCapDay()));
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks throw pearls or use potions, so left-clicks pass.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack item = event.getItem();
        // An empty hand has no item.
        if (item == null) {
            return;
        }

        if (item.getType() == Material.ENDER_PEARL && !settingsManager.isEnderPearlEnabled()) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Ender pearls are disabled.");
            return;
        }

        // Drinkable and splash potions are both POTION in 1.8, so this covers drinking and throwing.
        if (item.getType() == Material.POTION && !settingsManager.isPotionsEnabled()) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Potions are disabled.");
        }
    }

    @EventHandler
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Enabled means buckets may be emptied anywhere.
        if (settingsManager.isBucketAssaultEnabled()) {
            return;
        }

        // The liquid goes into the block next to the clicked face, so that is the block checked.
        Location target = event.getBlockClicked().getRelative(event.getBlockFace()).getLocation();
        // Only enemy bases are refused; the own base and open land stay allowed.
        if (teamManager.isLocationInsideEnemyBase(event.getPlayer(), target)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "Bucket assault is disabled. You cannot empty a bucket in an enemy base.");
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // Enabled means TNT may be stacked freely.
        if (settingsManager.isTntClimbEnabled()) {
            return;
        }

        // Only TNT resting directly on TNT is refused. TNT placed beside TNT is still allowed.
        Block placed = event.getBlockPlaced();
        if (placed.getType() == Material.TNT && placed.getRelative(BlockFace.DOWN).getType() == Material.TNT) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(PREFIX + ChatColor.RED + "TNT climb is disabled. You cannot stack TNT.");
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Every spawn reason counts, spawners and spawn eggs included.
        if (!(event.getEntity() instanceof Creeper)) {
            return;
        }

        // nextInt(100) gives 0..99, so a chance of 0 never charges and 100 always does.
        if (random.nextInt(100) < settingsManager.getChargedCreeperSpawnChance()) {
            ((Creeper) event.getEntity()).setPowered(true);
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Any powered creeper drops it, whether it was charged at spawn or by lightning.
        if (!settingsManager.isChargedCreeperDropTntEnabled() || !(event.getEntity() instanceof Creeper)) {
            return;
        }

        if (((Creeper) event.getEntity()).isPowered()) {
            // Added to the normal drops, one TNT per creeper.
            event.getDrops().add(new ItemStack(Material.TNT, 1));
        }
    }

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        double rate = settingsManager.getHungerConsumptionRate();
        int current = ((Player) event.getEntity()).getFoodLevel();
        // The player still holds the old level, so drop is the amount about to be lost: 18 going
        // to 17 gives 1.
        int drop = current - event.getFoodLevel();
        // Gains, and everything at the normal rate, are left as they are.
        if (drop <= 0 || rate == 1.0) {
            return;
        }

        // The fraction left over is kept with that probability, so a rate of 0.2 takes one point
        // on about one drop in five.
        double scaled = drop * rate;
        // Drop 1 at rate 1.5 gives scaled 1.5, so 1 point, or 2 about half the time; rate 0 never
        // takes any.
        int scaledDrop = (int) Math.floor(scaled);
        if (random.nextDouble() < scaled - scaledDrop) {
            scaledDrop++;
        }
        // A rate above 1 can take more than is left: level 1, drop 1, rate 3 takes 3, which is
        // clamped to 0.
        event.setFoodLevel(Math.max(0, current - scaledDrop));
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Deaths outside a running game are not counted toward the limit.
        if (gameStateManager == null || !gameStateManager.isRunning()) {
            return;
        }

        Player player = event.getEntity();
        Integer previous = deathCounts.get(player.getUniqueId());
        int count = (previous == null ? 0 : previous) + 1;
        deathCounts.put(player.getUniqueId(), count);
        // Saved on every death, so a restart does not lose the count.
        saveAction.run();

        Integer limit = settingsManager.getDeathLimit();
        // With a limit of 3 the message goes out on the third death and again on each later one; a
        // limit of 0 announces the first.
        if (limit != null && count >= limit) {
            Bukkit.broadcastMessage(PREFIX + ChatColor.RED + player.getName()
                + " has used all " + limit + " deaths and is out of the game.");
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        final Player player = event.getPlayer();
        // Decided now, before the delay, from the count the death handler already raised.
        final boolean out = isOutOfDeaths(player);
        if (!out && !settingsManager.isNightVisionEnabled()) {
            return;
        }

        // The game mode and effects are applied a tick later, because the server resets them
        // while it finishes the respawn.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // The player may leave within that tick.
                if (!player.isOnline()) {
                    return;
                }
                if (out) {
                    player.setGameMode(GameMode.SPECTATOR);
                }
                // The toggle is read again when the task runs.
                if (settingsManager.isNightVisionEnabled()) {
                    giveNightVision(player);
                }
            }
        }, 1L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Players who join while the toggle is on get it as well.
        if (settingsManager.isNightVisionEnabled()) {
            giveNightVision(event.getPlayer());
        }
    }

    private boolean isOutOfDeaths(Player player) {
        Integer limit = settingsManager.getDeathLimit();
        // With no limit, or no running game, nobody is out, even when counts are stored.
        if (limit == null || gameStateManager == null || !gameStateManager.isRunning()) {
            return false;
        }
        Integer count = deathCounts.get(player.getUniqueId());
        // No entry means no deaths this game.
        return count != null && count >= limit;
    }

    /**
     * Same effect as the night vision toggle in FkSettingsCommand: 1000000 ticks, replacing any
     * night vision already there.
     */
    private void giveNightVision(Player player) {
        // 1000000 ticks at 20 per second is 50000 seconds, about 13.9 hours. Amplifier 0 is level
        // I; ambient, with particles hidden.
        player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 1000000, 0, true, false), true);
    }

    private void recordNetherPortal(Location location) {
        // Block coordinates, for example "world_nether:12:64:-30", so trips through the same
        // portal block share one entry.
        String key = location.getWorld().getName() + ":" + location.getBlockX()
            + ":" + location.getBlockY() + ":" + location.getBlockZ();
        // Cloned, so later changes to the event's Location do not move the stored one.
        netherPortalLinks.put(key, location.clone());
    }

    /**
     * A negative cap day is stored as Integer.MAX_VALUE, which means the cap never opens.
     */
    private String describeOpening(int day) {
        if (day == Integer.MAX_VALUE) {
            return "is closed for this game.";
        }
        // Any other value, 0 included, is shown as an opening day.
        return "opens on day " + day + ".";
    }
}
