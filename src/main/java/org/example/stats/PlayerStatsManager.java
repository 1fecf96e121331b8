/*
 * Counts per-player game statistics in two maps: matchStats for the current match and globalStats
 * for running totals. Every add method increments the same counter in both maps and then runs
 * saveAction once. Readers get copies of PlayerStats, and loaders store copies, so outside code
 * never holds the objects kept in the maps. saveAction does nothing until setSaveAction installs a
 * real callback.
 */
package org.example.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerStatsManager {
    /**
     * Six counters. The setters clamp at zero, while the add methods increment without any bound.
     */
    public static class PlayerStats {
        private int kills;
        private int deaths;
        private int oresMined;
        private int animalsKilled;
        private int basesCaptured;
        private int gamesWon;

        public PlayerStats() {
        }

        /**
         * A null source leaves every counter at zero, so copying a missing entry gives empty
         * stats.
         */
        public PlayerStats(PlayerStats other) {
            if (other == null) return;
            this.kills = other.kills;
            this.deaths = other.deaths;
            this.oresMined = other.oresMined;
            this.animalsKilled = other.animalsKilled;
            this.basesCaptured = other.basesCaptured;
            this.gamesWon = other.gamesWon;
        }

        public int getKills() { return kills; }
        public int getDeaths() { return deaths; }
        public int getOresMined() { return oresMined; }
        public int getAnimalsKilled() { return animalsKilled; }
        public int getBasesCaptured() { return basesCaptured; }
        public int getGamesWon() { return gamesWon; }

        /**
         * Negative input is stored as zero; for example, setKills(-3) leaves kills at 0.
         */
        public void setKills(int kills) { this.kills = Math.max(0, kills); }
        public void setDeaths(int deaths) { this.deaths = Math.max(0, deaths); }
        public void setOresMined(int oresMined) { this.oresMined = Math.max(0, oresMined); }
        public void setAnimalsKilled(int animalsKilled) { this.animalsKilled = Math.max(0, animalsKilled); }
        public void setBasesCaptured(int basesCaptured) { this.basesCaptured = Math.max(0, basesCaptured); }
        public void setGamesWon(int gamesWon) { this.gamesWon = Math.max(0, gamesWon); }

        public void addKill() { kills++; }
        public void addDeath() { deaths++; }
        public void addOreMined() { oresMined++; }
        public void addAnimalKilled() { animalsKilled++; }
        public void addBaseCaptured() { basesCaptured++; }
        public void addGameWon() { gamesWon++; }
    }

    /**
     * resetAll clears matchStats; it never clears globalStats.
     */
    private final Map<UUID, PlayerStats> matchStats = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerStats> globalStats = new ConcurrentHashMap<>();
    private Runnable saveAction = new Runnable() {
        @Override
        public void run() {
            // noop
        }
    };

    public void setSaveAction(Runnable saveAction) {
        // A null callback is replaced by a no-op so that saveAction.run() can never fail on null.
        this.saveAction = saveAction == null ? new Runnable() {
            @Override
            public void run() {
                // noop
            }
        } : saveAction;
    }

    /**
     * An unknown player gets a fresh zeroed object that is not added to the map, so reads never
     * create entries.
     */
    public PlayerStats getPlayerStats(UUID playerId) {
        PlayerStats stats = matchStats.get(playerId);
        return stats == null ? new PlayerStats() : new PlayerStats(stats);
    }

    public PlayerStats getGlobalPlayerStats(UUID playerId) {
        PlayerStats stats = globalStats.get(playerId);
        return stats == null ? new PlayerStats() : new PlayerStats(stats);
    }

    public Map<UUID, PlayerStats> getSnapshot() {
        Map<UUID, PlayerStats> snapshot = new HashMap<>();
        for (Map.Entry<UUID, PlayerStats> entry : matchStats.entrySet()) {
            snapshot.put(entry.getKey(), new PlayerStats(entry.getValue()));
        }
        return snapshot;
    }

    public Map<UUID, PlayerStats> getGlobalSnapshot() {
        Map<UUID, PlayerStats> snapshot = new HashMap<>();
        for (Map.Entry<UUID, PlayerStats> entry : globalStats.entrySet()) {
            snapshot.put(entry.getKey(), new PlayerStats(entry.getValue()));
        }
        return snapshot;
    }

    /**
     * The map is cleared before the null check, so passing null empties the match stats. Entries
     * with a null key or value are skipped, and the rest are copied in.
     */
    public void setAll(Map<UUID, PlayerStats> loadedStats) {
        matchStats.clear();
        if (loadedStats == null) return;
        for (Map.Entry<UUID, PlayerStats> entry : loadedStats.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            matchStats.put(entry.getKey(), new PlayerStats(entry.getValue()));
        }
    }

    public void setAllGlobal(Map<UUID, PlayerStats> loadedStats) {
        globalStats.clear();
        if (loadedStats == null) return;
        for (Map.Entry<UUID, PlayerStats> entry : loadedStats.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            globalStats.put(entry.getKey(), new PlayerStats(entry.getValue()));
        }
    }

    /**
     * Only per-match counts are wiped; global totals carry over, and one save follows.
     */
    public void resetAll() {
        matchStats.clear();
        saveAction.run();
    }

    /**
     * Both maps are updated before saving, so a single save covers the match count and the global
     * count together.
     */
    public void addKill(UUID playerId) {
        getMutable(matchStats, playerId).addKill();
        getMutable(globalStats, playerId).addKill();
        saveAction.run();
    }

    public void addDeath(UUID playerId) {
        getMutable(matchStats, playerId).addDeath();
        getMutable(globalStats, playerId).addDeath();
        saveAction.run();
    }

    public void addOreMined(UUID playerId) {
        getMutable(matchStats, playerId).addOreMined();
        getMutable(globalStats, playerId).addOreMined();
        saveAction.run();
    }

    public void addAnimalKilled(UUID playerId) {
        getMutable(matchStats, playerId).addAnimalKilled();
        getMutable(globalStats, playerId).addAnimalKilled();
        saveAction.run();
    }

    public void addBaseCaptured(UUID playerId) {
        getMutable(matchStats, playerId).addBaseCaptured();
        getMutable(globalStats, playerId).addBaseCaptured();
        saveAction.run();
    }

    public void addGameWon(UUID playerId) {
        getMutable(matchStats, playerId).addGameWon();
        getMutable(globalStats, playerId).addGameWon();
        saveAction.run();
    }

    /**
     * Returns the live object held in the map, creating and inserting a zeroed one on first use,
     * so the caller's increment stays in the map.
     */
    private PlayerStats getMutable(Map<UUID, PlayerStats> source, UUID playerId) {
        PlayerStats current = source.get(playerId);
        if (current == null) {
            current = new PlayerStats();
            source.put(playerId, current);
        }
        return current;
    }
}
