package org.example.koth;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class KothManager {
    
    private static final String PREFIX = ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] ");
    
    private final JavaPlugin plugin;
    private final Random random = new Random();
    
    // KOTH settings
    private boolean enabled = false;
    private Location zoneCenter;
    private int zoneRadius = 0;
    private List<ItemStack> rewardItems = new ArrayList<>();
    private int rewardCount = 1;
    private int captureTimeSeconds = 32; // Time in seconds to capture (default 32 seconds)
    private int startDay = 1; // Earliest day KOTH can start
    private int endDay = 10; // Latest day KOTH can start
    private int scheduledKothDay = -1; // Day when KOTH will start
    
    // KOTH state
    private boolean active = false;
    private int currentDay = -1;
    private Player currentKing;
    private int kingTime = 0; // Time player has been in zone (in seconds for display)
    private int lastDisplayedPercentage = -1; // Track last displayed percentage to avoid unnecessary updates
    private BukkitTask kingTimer;
    private BukkitTask zoneCheckTimer;
    
    // Track players currently in zone
    private final Map<UUID, Boolean> playersInZone = new ConcurrentHashMap<>();
    
    // Editing state
    private final Map<UUID, Integer> pendingRewardCount = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> pendingCaptureTime = new ConcurrentHashMap<>(); // Pending capture time in seconds
    private final Map<UUID, Integer> pendingStartDay = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> pendingEndDay = new ConcurrentHashMap<>();
    
    // Zone creation state - corners clicked by player
    private final Map<UUID, Location> zoneCorner1 = new ConcurrentHashMap<>(); // First corner clicked
    private final Map<UUID, Location> zoneCorner2 = new ConcurrentHashMap<>(); // Second corner clicked
    
    public KothManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Schedule first KOTH day
        scheduleNextKothDay();
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public Location getZoneCenter() {
        return zoneCenter;
    }
    
    public void setZoneCenter(Location zoneCenter) {
        this.zoneCenter = zoneCenter;
    }
    
    public int getZoneRadius() {
        return zoneRadius;
    }
    
    public void setZoneRadius(int zoneRadius) {
        this.zoneRadius = zoneRadius;
    }
    
    public void setZone(Location center, int radius) {
        this.zoneCenter = center;
        this.zoneRadius = radius;
    }
    
    public List<ItemStack> getRewardItems() {
        return new ArrayList<>(rewardItems);
    }
    
    public void setRewardItems(List<ItemStack> rewardItems) {
        this.rewardItems = new ArrayList<>(rewardItems);
    }
    
    public int getRewardCount() {
        return rewardCount;
    }
    
    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }
    
    public int getCaptureTimeSeconds() {
        return captureTimeSeconds;
    }
    
    public void setCaptureTimeSeconds(int captureTimeSeconds) {
        this.captureTimeSeconds = captureTimeSeconds;
    }
    
    public int getStartDay() {
        return startDay;
    }
    
    public void setStartDay(int startDay) {
        this.startDay = startDay;
        scheduleNextKothDay();
    }
    
    public int getEndDay() {
        return endDay;
    }
    
    public void setEndDay(int endDay) {
        this.endDay = endDay;
        scheduleNextKothDay();
    }
    
    public int getScheduledKothDay() {
        return scheduledKothDay;
    }
    
    public void resetKothSchedule() {
        scheduleNextKothDay();
    }
    
    /**
     * Schedule the next KOTH day randomly within the start-end range
     */
    private void scheduleNextKothDay() {
        if (startDay <= endDay) {
            // The day is picked uniformly over the inclusive range. With startDay 1 and endDay 10
            // it is one of ten days, 1 to 10.
            scheduledKothDay = random.nextInt(endDay - startDay + 1) + startDay;
        } else {
            // While the day is -1, startKothIfApplicable never starts an event. Only
            // forceStartKoth can start one then.
            scheduledKothDay = -1; // Invalid range
        }
    }
    
    public boolean isActive() {
        return active;
    }
    
    public Player getCurrentKing() {
        return currentKing;
    }
    
    public int getKingTime() {
        return kingTime;
    }
    
    /**
     * Start KOTH right away if it is enabled, not running and configured
     */
    public void forceStartKoth() {
        if (!enabled || active) {
            return;
        }
        
        // These are the same configuration checks that startKothIfApplicable makes. The only
        // difference is that the scheduled day is skipped here.
        if (zoneCenter == null || zoneRadius <= 0 || rewardItems.isEmpty()) {
            return; // Not configured, don't start
        }
        
        startKoth();
    }
    
    /**
     * Check if today is a KOTH day and start KOTH if applicable
     */
    public void startKothIfApplicable(int day) {
        if (!enabled || active) {
            return;
        }
        
        // Check if today is the scheduled KOTH day
        if (scheduledKothDay < 0) {
            return;
        }
        
        if (day != scheduledKothDay) {
            return; // Not the scheduled day
        }
        
        if (zoneCenter == null || zoneRadius <= 0 || rewardItems.isEmpty()) {
            return; // Not configured, don't start
        }
        
        startKoth();
    }
    
    /**
     * Start the KOTH event
     */
    private void startKoth() {
        active = true;
        currentKing = null;
        kingTime = 0;
        lastDisplayedPercentage = -1;
        
        // Clear scheduled KOTH day since we're starting it
        scheduledKothDay = -1;
        
        Bukkit.broadcastMessage(PREFIX + ChatColor.GOLD + "King of the Hill has started! " +
            "Stay in the zone for " + captureTimeSeconds + " seconds to win!");
        
        // Start checking players in zone
        zoneCheckTimer = new BukkitRunnable() {
            @Override
            public void run() {
                checkZone();
            }
        }.runTaskTimer(plugin, 0L, 20L); // Check every second
    }
    
    /**
     * Check which players are in the zone
     */
    private void checkZone() {
        if (!active || zoneCenter == null) {
            return;
        }
        
        // Check all online players to notify when they enter/leave the zone
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean currentlyInZone = isInZone(player.getLocation());
            boolean wasInZone = playersInZone.getOrDefault(player.getUniqueId(), false);
            
            // Player just entered the zone
            if (currentlyInZone && !wasInZone) {
                player.sendMessage(PREFIX + ChatColor.GREEN + "You entered the King of the Hill zone!");
            }
            // Player just left the zone
            else if (!currentlyInZone && wasInZone) {
                player.sendMessage(PREFIX + ChatColor.RED + "You left the King of the Hill zone!");
            }
            
            // Update zone tracking
            playersInZone.put(player.getUniqueId(), currentlyInZone);
        }
        
        // Find players in zone for King logic
        List<Player> playersInsideZone = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isInZone(player.getLocation())) {
                playersInsideZone.add(player);
            }
        }
        
        // Only one player can be King at a time
        if (playersInsideZone.size() == 1) {
            Player potentialKing = playersInsideZone.get(0);
            
            // If there's no King or the King changed, start fresh
            if (currentKing == null || !currentKing.equals(potentialKing)) {
                currentKing = potentialKing;
                kingTime = 0; // Start counting for new King
                lastDisplayedPercentage = -1;
                // startKingTimer cancels any previous timer first, so two timers never count for
                // the same King at once.
                startKingTimer();
            }
            // If the same player is still King, timer is already running
        } else if (playersInsideZone.size() > 1) {
            // Multiple players in zone - no one is King, stop the timer
            if (currentKing != null) {
                currentKing = null;
                kingTime = 0;
                lastDisplayedPercentage = -1;
                
                // Stop the timer
                if (kingTimer != null) {
                    kingTimer.cancel();
                    kingTimer = null;
                }
            }
        } else {
            // No players in zone - reset
            if (currentKing != null) {
                currentKing = null;
                kingTime = 0;
                lastDisplayedPercentage = -1;
                
                // Stop the timer
                if (kingTimer != null) {
                    kingTimer.cancel();
                    kingTimer = null;
                }
            }
        }
    }
    
    /**
     * Start the king timer
     */
    private void startKingTimer() {
        if (kingTimer != null) {
            kingTimer.cancel();
        }
        
        // Timer that counts every second
        kingTimer = new BukkitRunnable() {
            private int lastUpdatedKingTime = -1;
            
            @Override
            public void run() {
                // Each run adds one second, so capture is reached after captureTimeSeconds runs.
                // With the default 32 that is 32 runs. The first run fires at once (delay 0), so
                // the first bar already reads 1 of 32, which is 3%.
                kingTime++; // Increment by 1 second
                
                // Update progress bar only if kingTime has changed
                if (kingTime != lastUpdatedKingTime) {
                    updateKothProgressBar();
                    lastUpdatedKingTime = kingTime;
                }
                
                // winKoth calls stopKoth, which cancels and clears kingTimer, so this task is not
                // run again after the win.
                if (kingTime >= captureTimeSeconds) {
                    // King wins!
                    winKoth();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // 20 ticks = 1 second
    }
    
    /**
     * Update the KOTH progress bar for the current King
     */
    private void updateKothProgressBar() {
        if (currentKing == null) {
            return;
        }
        
        // Calculate percentage (0-100)
        float progress = (float) kingTime / (float) captureTimeSeconds;
        int percentage = (int) (progress * 100);
        
        // Only update if percentage changed (to avoid unnecessary updates)
        if (percentage == lastDisplayedPercentage) {
            return;
        }
        
        lastDisplayedPercentage = percentage;
        
        // Create progress bar with 20 segments
        int totalSegments = 20;
        // filledSegments reaches 20 only when kingTime equals captureTimeSeconds, so the full bar
        // is shown on the tick of the win.
        int filledSegments = (int) (progress * totalSegments);
        
        StringBuilder bar = new StringBuilder();
        bar.append(ChatColor.GREEN);
        for (int i = 0; i < filledSegments; i++) {
            bar.append("|");
        }
        bar.append(ChatColor.GRAY);
        for (int i = filledSegments; i < totalSegments; i++) {
            bar.append("|");
        }
        
        // Format: "31% ||||||||||||||||||||"
        String message = ChatColor.GOLD + "" + percentage + "% " + bar.toString();
        
        // Send only to the current King via action bar
        sendActionBar(currentKing, message);
    }
    
    /**
     * Send action bar message to a player (compatible with older Bukkit versions)
     */
    private void sendActionBar(Player player, String message) {
        if (player == null) {
            return;
        }
        
        try {
            // Use reflection to work with older Bukkit versions
            Class<?> craftServerClass = Bukkit.getServer().getClass();
            String[] parts = craftServerClass.getPackage().getName().split("\\.");
            // The package of the server class is expected to hold a version segment at index 3.
            // Without one, version is empty, the class lookups below fail, and the catch hides the
            // failure.
            String version = parts.length > 3 ? parts[3] : "";
            
            Class<?> serializerClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent$ChatSerializer");
            Method serializeMethod = serializerClass.getMethod("a", String.class);
            // The message goes inside a JSON string literal. Backslashes and quotes must be
            // escaped first, or the serializer gets malformed JSON.
            Object chatComponent = serializeMethod.invoke(null, "{\"text\":\"" + escapeJson(message) + "\"}");
            
            Class<?> packetPlayOutChatClass = Class.forName("net.minecraft.server." + version + ".PacketPlayOutChat");
            Constructor<?> packetConstructor = packetPlayOutChatClass.getConstructor(
                Class.forName("net.minecraft.server." + version + ".IChatBaseComponent"),
                byte.class
            );
            // A chat type byte of 2 puts the text in the action bar rather than in chat.
            Object packet = packetConstructor.newInstance(chatComponent, (byte) 2); // 2 = action bar
            
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
            Object craftPlayer = craftPlayerClass.cast(player);
            Method getHandle = craftPlayerClass.getMethod("getHandle");
            Object entityPlayer = getHandle.invoke(craftPlayer);
            
            Field playerConnectionField = entityPlayer.getClass().getField("playerConnection");
            Object playerConnection = playerConnectionField.get(entityPlayer);
            
            Method sendPacket = playerConnection.getClass().getMethod("sendPacket", 
                Class.forName("net.minecraft.server." + version + ".Packet"));
            sendPacket.invoke(playerConnection, packet);
        } catch (Throwable e) {
            // Action bar not supported on this server version; ignore silently
        }
    }
    
    /**
     * Escape JSON string for chat component
     */
    private String escapeJson(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes are escaped before quotes. Done the other way round, the backslash added for
        // each quote would be doubled.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Handle King winning the KOTH
     */
    private void winKoth() {
        if (currentKing == null) {
            return;
        }
        
        // Give rewards
        List<ItemStack> availableRewards = new ArrayList<>(rewardItems);
        // The rewards are shuffled on a copy, so the configured order of rewardItems is kept. Each
        // reward is given at most once per win.
        Collections.shuffle(availableRewards, random);
        
        // If rewardCount is larger than the number of items, every item is given, but the
        // broadcast still states rewardCount.
        for (int i = 0; i < Math.min(rewardCount, availableRewards.size()); i++) {
            ItemStack reward = availableRewards.get(i);
            if (reward != null) {
                // This gives a clone, so the configured stack is never the same object as the one
                // in the player's inventory. What does not fit is dropped at the king's feet.
                for (ItemStack left : currentKing.getInventory().addItem(reward.clone()).values()) {
                    currentKing.getWorld().dropItemNaturally(currentKing.getLocation(), left);
                }
            }
        }
        
        Bukkit.broadcastMessage(PREFIX + ChatColor.GOLD + currentKing.getName() + " has won King of the Hill and received " + 
            rewardCount + " reward(s)!");
        
        stopKoth();
    }
    
    /**
     * Stop the KOTH event
     */
    public void stopKoth() {
        // Returning early when not active keeps the ended broadcast from being sent twice, and
        // makes repeated calls do nothing.
        if (!active) {
            return;
        }
        
        active = false;
        currentKing = null;
        kingTime = 0;
        lastDisplayedPercentage = -1;
        playersInZone.clear();
        
        if (kingTimer != null) {
            kingTimer.cancel();
            kingTimer = null;
        }
        
        if (zoneCheckTimer != null) {
            zoneCheckTimer.cancel();
            zoneCheckTimer = null;
        }
        
        Bukkit.broadcastMessage(PREFIX + ChatColor.RED + "King of the Hill has ended!");
    }
    
    /**
     * Check if a location is within the zone
     */
    private boolean isInZone(Location location) {
        if (zoneCenter == null || zoneRadius <= 0) {
            return false;
        }
        
        // When the worlds differ, the check returns before distance is called, because
        // Location.distance throws for locations in different worlds.
        if (!location.getWorld().equals(zoneCenter.getWorld())) {
            return false;
        }
        
        double distance = location.distance(zoneCenter);
        // The zone is a sphere, since distance is measured in 3D and includes height. The edge at
        // exactly zoneRadius counts as inside.
        return distance <= zoneRadius;
    }
    
    /**
     * Open the KOTH rewards inventory for admin editing
     */
    public void openRewardInventory(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, 
            ChatColor.translateAlternateColorCodes('&', "&2[&aFK&2] &bKOTH Rewards"));
        
        // Fill with current rewards
        for (int i = 0; i < rewardItems.size() && i < 54; i++) {
            inv.setItem(i, rewardItems.get(i));
        }
        
        player.openInventory(inv);
    }
    
    /**
     * Save rewards from inventory
     */
    public void saveRewardsFromInventory(Inventory inventory) {
        rewardItems.clear();
        for (ItemStack item : inventory.getContents()) {
            // Empty and air slots are skipped, so saving compacts the rewards into the order of
            // the slots.
            if (item != null && item.getType() != Material.AIR) {
                rewardItems.add(item.clone());
            }
        }
    }
    
    /**
     * Set pending reward count for a player
     */
    public void setPendingRewardCount(Player player, int count) {
        pendingRewardCount.put(player.getUniqueId(), count);
    }
    
    /**
     * Take pending reward count for a player
     */
    public Integer takePendingRewardCount(Player player) {
        // Reading a pending value removes it, so each value can be used only once. A second call
        // returns null.
        return pendingRewardCount.remove(player.getUniqueId());
    }
    
    /**
     * Set pending capture time for a player
     */
    public void setPendingCaptureTime(Player player, int seconds) {
        pendingCaptureTime.put(player.getUniqueId(), seconds);
    }
    
    /**
     * Take pending capture time for a player
     */
    public Integer takePendingCaptureTime(Player player) {
        // Like the other pending values, this one is removed when it is read.
        return pendingCaptureTime.remove(player.getUniqueId());
    }
    
    /**
     * Set pending start day for a player
     */
    public void setPendingStartDay(Player player, int day) {
        pendingStartDay.put(player.getUniqueId(), day);
    }
    
    /**
     * Take pending start day for a player
     */
    public Integer takePendingStartDay(Player player) {
        return pendingStartDay.remove(player.getUniqueId());
    }
    
    /**
     * Set pending end day for a player
     */
    public void setPendingEndDay(Player player, int day) {
        pendingEndDay.put(player.getUniqueId(), day);
    }
    
    /**
     * Take pending end day for a player
     */
    public Integer takePendingEndDay(Player player) {
        return pendingEndDay.remove(player.getUniqueId());
    }
    
    /**
     * Set first corner of zone
     */
    public void setZoneCorner1(Player player, Location location) {
        zoneCorner1.put(player.getUniqueId(), location);
    }
    
    /**
     * Get first corner of zone
     */
    public Location getZoneCorner1(Player player) {
        return zoneCorner1.get(player.getUniqueId());
    }
    
    /**
     * Set second corner of zone
     */
    public void setZoneCorner2(Player player, Location location) {
        zoneCorner2.put(player.getUniqueId(), location);
    }
    
    /**
     * Get second corner of zone
     */
    public Location getZoneCorner2(Player player) {
        return zoneCorner2.get(player.getUniqueId());
    }
    
    /**
     * Clear zone corners for a player
     */
    public void clearZoneCorners(Player player) {
        zoneCorner1.remove(player.getUniqueId());
        zoneCorner2.remove(player.getUniqueId());
    }
    
    /**
     * Calculate zone center and radius from two corners
     */
    public void calculateZoneFromCorners(Player player) {
        // Both corners are removed before validation, so a wrong-world attempt needs both corners
        // picked again.
        Location corner1 = zoneCorner1.remove(player.getUniqueId());
        Location corner2 = zoneCorner2.remove(player.getUniqueId());
        
        if (corner1 == null || corner2 == null) {
            return;
        }
        
        if (!corner1.getWorld().equals(corner2.getWorld())) {
            player.sendMessage(PREFIX + ChatColor.RED + "Corners must be in the same world!");
            return;
        }
        
        // Calculate center point
        double centerX = (corner1.getX() + corner2.getX()) / 2.0;
        double centerY = (corner1.getY() + corner2.getY()) / 2.0;
        double centerZ = (corner1.getZ() + corner2.getZ()) / 2.0;
        Location center = new Location(corner1.getWorld(), centerX, centerY, centerZ);
        
        // Calculate radius as distance from center to one corner (rounded up)
        double radius = center.distance(corner1);
        setZoneCenter(center);
        // Rounding up means a zone with any size above zero gets a radius of at least 1. If both
        // corners are identical the radius is 0, and isInZone then treats the zone as not set.
        setZoneRadius((int) Math.ceil(radius));
        
        player.sendMessage(PREFIX + ChatColor.GREEN + "KOTH zone set! " +
            "Center: " + center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ() + " | " +
            "Radius: " + zoneRadius);
    }
}
