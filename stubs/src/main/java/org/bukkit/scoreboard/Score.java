// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.scoreboard;

public class Score {
    private final Objective objective;
    private final String entry;
    private Integer score;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public String getEntry() { return entry; }
    public int getScore() { return score == null ? 0 : score; }
    public boolean isScoreSet() { return score != null; }
    public void setScore(int value) { score = value; }
}
