// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard board;
    private final String name;
    private final String criteria;
    private String displayName;
    private DisplaySlot slot;
    final Map<String, Score> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name, String criteria) {
        this.board = board;
        this.name = name;
        this.criteria = criteria;
        this.displayName = name;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }

    /** A slot shows one objective at a time: taking it moves any other objective out. */
    public void setDisplaySlot(DisplaySlot newSlot) {
        if (newSlot != null) {
            for (Objective other : board.objectives.values()) {
                if (other != this && other.slot == newSlot) {
                    other.slot = null;
                }
            }
        }
        slot = newSlot;
    }

    public Score getScore(String entry) {
        Score score = scores.get(entry);
        if (score == null) {
            score = new Score(this, entry);
            scores.put(entry, score);
        }
        return score;
    }

    /** The entries that have a score set, highest first. */
    public Map<String, Integer> getSetScores() {
        Map<String, Integer> sorted = new LinkedHashMap<>();
        scores.values().stream().filter(Score::isScoreSet)
                .sorted((a, b) -> Integer.compare(b.getScore(), a.getScore()))
                .forEach(s -> sorted.put(s.getEntry(), s.getScore()));
        return sorted;
    }

    /**
     * Later calls keep working here, whereas in Bukkit most methods of an unregistered objective
     * throw IllegalStateException.
     */
    public void unregister() {
        board.objectives.remove(name);
        slot = null;
    }
}
