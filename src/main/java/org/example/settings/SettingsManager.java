/*
 * Keeps one game's rule settings in memory: on/off switches, day numbers at which the nether, end,
 * PvP and TNT caps take effect, clamped numeric limits, a set of block keys that may be placed
 * anywhere, and a list of base loadout items. Cap checks compare each stored activation day with
 * the current day counter, so advancing the day can switch caps on without touching their own
 * fields. Most mutators update a field and then run the replaceable save callback; some plain
 * boolean setters only assign. Collections are copied or wrapped on the way in and out.
 */
package org.example.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Not synchronized, so callers must keep access to one thread or lock around it.
 */
public class SettingsManager {

    // Toggles
    private boolean baseMessagesEnabled;
    /**
     * Read and written both through the chest room methods and through the base-messages-self-only
     * methods, which all act on this one field.
     */
    private boolean chestRoomMessagesEnabled;
    /**
     * The four cap days are activation days, not flags: a cap counts as enabled once currentDay
     * reaches the stored value.
     */
    private int netherCapDay;
    private int endCapDay;
    private int pvpCapDay;
    private int tntCapDay;
    private boolean friendlyFireEnabled;
    private boolean healthBelowNameEnabled;
    private boolean dayHudEnabled;
    private boolean nightVisionEnabled;
    private int cavePlaceYLimit;
    private boolean enderPearlEnabled;
    private boolean chargedCreeperDropTntEnabled;
    private int chargedCreeperSpawnChance;
    private boolean tntClimbEnabled;
    private boolean compassEnabled;
    private boolean autoPauseOnQuitEnabled;
    private boolean bucketAssaultEnabled;
    private boolean netherAssaultEnabled;
    private boolean potionsEnabled;
    private boolean coloredNamesEnabled;
    private int baseCaptureTimeSeconds;
    private int baseCaptureRequiredPlayers;
	private double hungerConsumptionRate;
    /**
     * Nullable; null is kept distinct from any number, and setDeathLimit never stores a value
     * below 1.
     */
    private Integer deathLimit;

    // Base loadout
    private final List<ItemStack> baseLoadoutItems = new ArrayList<>();

    /**
     * Holds keys in the MATERIAL:data form built by toBlockKey.
     */
    private final Set<String> globallyAllowedPlaceBlocks = new HashSet<>();

    // Current game day
    private int currentDay;

    // Persistence hook. Default = no-op
    private Runnable saveAction = new Runnable() {
        // Default callback does nothing, so every save call is harmless until setSaveAction
        // supplies a real one.
        @Override
        public void run() { }
    };

    /**
     * baseMessagesEnabled is not assigned here and keeps Java's default of false. Cap days of 0
     * with currentDay 0 mean every cap reports enabled from the start.
     */
    public SettingsManager() {
        this.currentDay = 0;
        this.chestRoomMessagesEnabled = true;
        this.netherCapDay = 0;
        this.endCapDay = 0;
        this.pvpCapDay = 0;
        this.tntCapDay = 0;
        this.friendlyFireEnabled = false;
        this.healthBelowNameEnabled = false;
        this.dayHudEnabled = true;
        this.nightVisionEnabled = false;
        this.cavePlaceYLimit = 50;
        this.enderPearlEnabled = true;
        this.chargedCreeperDropTntEnabled = false;
        this.chargedCreeperSpawnChance = 0;
        this.tntClimbEnabled = true;
        this.compassEnabled = false;
        this.autoPauseOnQuitEnabled = false;
        this.bucketAssaultEnabled = true;
        this.netherAssaultEnabled = true;
        this.potionsEnabled = true;
        this.coloredNamesEnabled = true;
        this.baseCaptureTimeSeconds = 30;
        this.baseCaptureRequiredPlayers = 1;
		this.hungerConsumptionRate = 1.0;
        this.deathLimit = null;
    }

    public void setSaveAction(Runnable saveAction) {
        // A null argument is replaced with a no-op rather than stored, so the saveAction.run()
        // calls throughout never meet a null field.
        this.saveAction = (saveAction == null) ? new Runnable() { public void run() { } } : saveAction;
    }

    public boolean isBaseMessagesEnabled() {
        return baseMessagesEnabled;
    }

    /**
     * Plain setters like this one only assign and do not run the save callback, unlike the toggle
     * below.
     */
    public void setBaseMessagesEnabled(boolean baseMessagesEnabled) {
        this.baseMessagesEnabled = baseMessagesEnabled;
    }

    public void toggleBaseMessages() {
        this.baseMessagesEnabled = !this.baseMessagesEnabled;
        saveAction.run();
    }

    public boolean isChestRoomMessagesEnabled() {
        return chestRoomMessagesEnabled;
    }

    /**
     * This setter runs the save callback, as do the night vision and colored names setters; the
     * other boolean setters do not.
     */
    public void setChestRoomMessagesEnabled(boolean chestRoomMessagesEnabled) {
        this.chestRoomMessagesEnabled = chestRoomMessagesEnabled;
        saveAction.run();
    }

    public void toggleChestRoomMessages() {
        this.chestRoomMessagesEnabled = !this.chestRoomMessagesEnabled;
        saveAction.run();
    }

    /**
     * Returns the same field as isChestRoomMessagesEnabled, so the two getters always agree.
     */
    public boolean isBaseMessagesSelfOnly() {
        return this.chestRoomMessagesEnabled;
    }

    /**
     * Delegates so the shared field and the save call stay in one place.
     */
    public void setBaseMessagesSelfOnly(boolean baseMessagesSelfOnly) {
        setChestRoomMessagesEnabled(baseMessagesSelfOnly);
    }

    public void toggleBaseMessagesSelfOnly() {
        toggleChestRoomMessages();
    }

    public boolean isNetherCapEnabled() {
        // With netherCapDay 5, currentDay 4 gives false and currentDay 5 gives true.
        return isEnabledAtDay(this.netherCapDay);
    }

    public int getNetherCapDay() {
        return netherCapDay;
    }

    public void setNetherCapDay(int netherCapDay) {
        // A negative day is stored as Integer.MAX_VALUE, which an int currentDay can never exceed,
        // so the cap stays off; 0 or more is stored unchanged.
        this.netherCapDay = normalizeActivationDay(netherCapDay);
        saveAction.run();
    }

    public boolean isEndCapEnabled() {
        return isEnabledAtDay(this.endCapDay);
    }

    public int getEndCapDay() {
        return endCapDay;
    }

    public void setEndCapDay(int endCapDay) {
        this.endCapDay = normalizeActivationDay(endCapDay);
        saveAction.run();
    }

    public boolean isPvpCapEnabled() {
        return isEnabledAtDay(this.pvpCapDay);
    }

    public int getPvpCapDay() {
        return pvpCapDay;
    }

    public void setPvpCapDay(int pvpCapDay) {
        this.pvpCapDay = normalizeActivationDay(pvpCapDay);
        saveAction.run();
    }

    public boolean isTntCapEnabled() {
        return isEnabledAtDay(this.tntCapDay);
    }

    public int getTntCapDay() {
        return tntCapDay;
    }

    public void setTntCapDay(int tntCapDay) {
        this.tntCapDay = normalizeActivationDay(tntCapDay);
        saveAction.run();
    }

    public boolean isFriendlyFireEnabled() {
        return friendlyFireEnabled;
    }

    public void setFriendlyFireEnabled(boolean friendlyFireEnabled) {
        this.friendlyFireEnabled = friendlyFireEnabled;
    }

    public void toggleFriendlyFire() {
        this.friendlyFireEnabled = !this.friendlyFireEnabled;
        saveAction.run();
    }

    public boolean isHealthBelowNameEnabled() {
        return healthBelowNameEnabled;
    }

    public void setHealthBelowNameEnabled(boolean healthBelowNameEnabled) {
        this.healthBelowNameEnabled = healthBelowNameEnabled;
    }

    public void toggleHealthBelowName() {
        this.healthBelowNameEnabled = !this.healthBelowNameEnabled;
        saveAction.run();
    }

    public int getCavePlaceYLimit() {
        return cavePlaceYLimit;
    }

    public boolean isDayHudEnabled() {
        return dayHudEnabled;
    }

    public void setDayHudEnabled(boolean dayHudEnabled) {
        this.dayHudEnabled = dayHudEnabled;
    }

    public void toggleDayHud() {
        this.dayHudEnabled = !this.dayHudEnabled;
        saveAction.run();
    }

    public boolean isNightVisionEnabled() {
        return nightVisionEnabled;
    }

    public void setNightVisionEnabled(boolean nightVisionEnabled) {
        this.nightVisionEnabled = nightVisionEnabled;
        saveAction.run();
    }

    public void toggleNightVision() {
        this.nightVisionEnabled = !this.nightVisionEnabled;
        saveAction.run();
    }

    public void setCavePlaceYLimit(int cavePlaceYLimit) {
        // Negative limits are raised to 0; there is no upper bound.
        this.cavePlaceYLimit = Math.max(0, cavePlaceYLimit);
        saveAction.run();
    }

    public boolean isEnderPearlEnabled() {
        return enderPearlEnabled;
    }

    public void setEnderPearlEnabled(boolean enderPearlEnabled) {
        this.enderPearlEnabled = enderPearlEnabled;
    }

    public void toggleEnderPearl() {
        this.enderPearlEnabled = !this.enderPearlEnabled;
        saveAction.run();
    }

    public boolean isChargedCreeperDropTntEnabled() {
        return chargedCreeperDropTntEnabled;
    }

    public void setChargedCreeperDropTntEnabled(boolean chargedCreeperDropTntEnabled) {
        this.chargedCreeperDropTntEnabled = chargedCreeperDropTntEnabled;
    }

    public int getChargedCreeperSpawnChance() {
        return chargedCreeperSpawnChance;
    }

    public void setChargedCreeperSpawnChance(int chargedCreeperSpawnChance) {
        // Clamped to 0..100, so 150 is stored as 100 and -3 as 0.
        this.chargedCreeperSpawnChance = Math.max(0, Math.min(100, chargedCreeperSpawnChance));
        saveAction.run();
    }

    public void toggleChargedCreeperDropTnt() {
        this.chargedCreeperDropTntEnabled = !this.chargedCreeperDropTntEnabled;
        saveAction.run();
    }

    public boolean isTntClimbEnabled() {
        return tntClimbEnabled;
    }

    public void setTntClimbEnabled(boolean tntClimbEnabled) {
        this.tntClimbEnabled = tntClimbEnabled;
    }

    public void toggleTntClimb() {
        this.tntClimbEnabled = !this.tntClimbEnabled;
        saveAction.run();
    }

    public boolean isBucketAssaultEnabled() {
        return bucketAssaultEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public void toggleCompass() {
        this.compassEnabled = !this.compassEnabled;
        saveAction.run();
    }

    public boolean isAutoPauseOnQuitEnabled() {
        return autoPauseOnQuitEnabled;
    }

    public void setAutoPauseOnQuitEnabled(boolean autoPauseOnQuitEnabled) {
        this.autoPauseOnQuitEnabled = autoPauseOnQuitEnabled;
    }

    public void toggleAutoPauseOnQuit() {
        this.autoPauseOnQuitEnabled = !this.autoPauseOnQuitEnabled;
        saveAction.run();
    }

    public void setBucketAssaultEnabled(boolean bucketAssaultEnabled) {
        this.bucketAssaultEnabled = bucketAssaultEnabled;
    }

    public void toggleBucketAssault() {
        this.bucketAssaultEnabled = !this.bucketAssaultEnabled;
        saveAction.run();
    }

    public boolean isNetherAssaultEnabled() {
        return netherAssaultEnabled;
    }

    public void setNetherAssaultEnabled(boolean netherAssaultEnabled) {
        this.netherAssaultEnabled = netherAssaultEnabled;
    }

    public void toggleNetherAssault() {
        this.netherAssaultEnabled = !this.netherAssaultEnabled;
        saveAction.run();
    }

    public boolean isPotionsEnabled() {
        return potionsEnabled;
    }
	
    public double getHungerConsumptionRate() {
        return hungerConsumptionRate;
    }

    public void setHungerConsumptionRate(double hungerConsumptionRate) {
        // Negative rates are raised to 0.0; larger values pass unchanged.
        this.hungerConsumptionRate = Math.max(0.0, hungerConsumptionRate);
        saveAction.run();
    }

    public void setPotionsEnabled(boolean potionsEnabled) {
        this.potionsEnabled = potionsEnabled;
    }

    public void togglePotions() {
        this.potionsEnabled = !this.potionsEnabled;
        saveAction.run();
    }

    public boolean isColoredNamesEnabled() {
        return coloredNamesEnabled;
    }

    public void setColoredNamesEnabled(boolean coloredNamesEnabled) {
        this.coloredNamesEnabled = coloredNamesEnabled;
        saveAction.run();
    }

    public void toggleColoredNames() {
        this.coloredNamesEnabled = !this.coloredNamesEnabled;
        saveAction.run();
    }

    public int getBaseCaptureTimeSeconds() {
        return baseCaptureTimeSeconds;
    }

    public void setBaseCaptureTimeSeconds(int baseCaptureTimeSeconds) {
        // At least 1 second, so 0 or a negative input becomes 1.
        this.baseCaptureTimeSeconds = Math.max(1, baseCaptureTimeSeconds);
        saveAction.run();
    }

    public int getBaseCaptureRequiredPlayers() {
        return baseCaptureRequiredPlayers;
    }

    public void setBaseCaptureRequiredPlayers(int baseCaptureRequiredPlayers) {
        // At least one player, so 0 becomes 1.
        this.baseCaptureRequiredPlayers = Math.max(1, baseCaptureRequiredPlayers);
        saveAction.run();
    }

    public Integer getDeathLimit() {
        return deathLimit;
    }

    public void setDeathLimit(Integer deathLimit) {
        if (deathLimit == null) {
            this.deathLimit = null;
        } else {
            // Unboxes and raises anything below 1 to 1, e.g. 0 or -4 becomes 1; the callback runs
            // in both branches.
            this.deathLimit = Math.max(1, deathLimit.intValue());
        }
        saveAction.run();
    }

    public Set<String> getGloballyAllowedPlaceBlocks() {
        // A read-only view, not a copy, so later changes to the set show through it.
        return Collections.unmodifiableSet(globallyAllowedPlaceBlocks);
    }

    /**
     * Replaces the whole set: it is cleared first, so a null argument leaves it empty.
     */
    public void setGloballyAllowedPlaceBlocks(Set<String> allowed) {
        globallyAllowedPlaceBlocks.clear();
        if (allowed != null) {
            for (String blockKey : allowed) {
                // Null and blank entries are skipped; others are stored as given, without trimming
                // or case change, so only keys in the exact toBlockKey form can match.
                if (blockKey == null || blockKey.trim().isEmpty()) continue;
                globallyAllowedPlaceBlocks.add(blockKey);
            }
        }
        saveAction.run();
    }

    /**
     * Checks the exact material and data key first, then the key with data 0, so allowing STONE:0
     * also allows every data value of STONE.
     */
    public boolean isGloballyAllowedPlaceBlock(org.bukkit.Material material, byte data) {
        // A null material cannot be turned into a key and is never allowed.
        if (material == null) return false;
        String exactKey = toBlockKey(material, data);
        if (globallyAllowedPlaceBlocks.contains(exactKey)) return true;

        // Fall back to the entry with data value 0.
        String baseKey = toBlockKey(material, (byte) 0);
        return globallyAllowedPlaceBlocks.contains(baseKey);
    }

    public String toBlockKey(org.bukkit.Material material, byte data) {
        // Masking with 0xFF reads the byte as unsigned, so data -1 yields 255 and keys span 0..255
        // rather than going negative.
        return material.name() + ":" + (data & 0xFF);
    }

    /**
     * Turns a stored key back into a single-item stack for display or selection, returning null
     * when no block material matches.
     */
    public org.bukkit.inventory.ItemStack fromBlockKey(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        // Only the first two parts are used; a key without a colon is read as data 0.
        String[] parts = key.split(":");
        org.bukkit.Material material = org.bukkit.Material.getMaterial(parts[0]);
        // Unknown material names and non-block materials both yield null.
        if (material == null || !material.isBlock()) return null;
        short data = 0;
        if (parts.length > 1) {
            try {
                // The parsed value is cast to short, so numbers outside the short range wrap
                // rather than fail.
                data = (short) Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
                // Non-numeric data falls back to 0 instead of rejecting the key.
                data = 0;
            }
        }
        // Uses the constructor that takes amount and a short data value, giving an amount of 1.
        return new org.bukkit.inventory.ItemStack(material, 1, data);
    }

    public void clearGloballyAllowedPlaceBlocks() {
        globallyAllowedPlaceBlocks.clear();
        saveAction.run();
    }

    public List<ItemStack> getBaseLoadoutItems() {
        // Each stored stack is cloned, so callers cannot change the loadout through the returned
        // items, and the list itself is unmodifiable.
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : baseLoadoutItems) {
            if (item != null) {
                copy.add(item.clone());
            }
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Replaces the whole loadout with clones of the given stacks; null lists clear it.
     */
    public void setBaseLoadoutItems(List<ItemStack> items) {
        baseLoadoutItems.clear();
        if (items != null) {
            for (ItemStack item : items) {
                // Null stacks, stacks with no type and AIR are dropped, so stored entries are
                // always real items.
                if (item != null && item.getType() != null && item.getType() != Material.AIR) {
                    baseLoadoutItems.add(item.clone());
                }
            }
        }
        saveAction.run();
    }

    public int getCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(int currentDay) {
        // Negative days are raised to 0, and every change runs the save callback.
        this.currentDay = Math.max(0, currentDay);
        saveAction.run();
    }

    public void addDay(int delta) {
        // Goes through setCurrentDay so the floor of 0 and the save apply: currentDay 2 with delta
        // -5 gives 0. If the sum overflows int and wraps negative, it is also stored as 0.
        setCurrentDay(this.currentDay + delta);
    }

    private int normalizeActivationDay(int day) {
        // Negative values are treated as "never active".
        if (day < 0) return Integer.MAX_VALUE;
        return day;
    }

    /**
     * Shared by all four cap checks so they read the same day counter the same way.
     */
    private boolean isEnabledAtDay(int activationDay) {
        return this.currentDay >= activationDay;
    }
}
