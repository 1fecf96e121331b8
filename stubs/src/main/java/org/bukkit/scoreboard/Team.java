// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

public class Team {
    private final Scoreboard board;
    private final String name;
    private String displayName;
    private String prefix = "";
    private String suffix = "";
    private boolean allowFriendlyFire = true;
    private boolean canSeeFriendlyInvisibles = true;
    private final Set<String> entries = new LinkedHashSet<>();

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
        this.displayName = name;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPrefix() { return prefix; }
    public boolean allowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean enabled) { allowFriendlyFire = enabled; }
    public boolean canSeeFriendlyInvisibles() { return canSeeFriendlyInvisibles; }
    public void setCanSeeFriendlyInvisibles(boolean enabled) { canSeeFriendlyInvisibles = enabled; }
    public Scoreboard getScoreboard() { return board; }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }

    /** The client refuses a prefix or suffix over 16 characters. */
    public void setPrefix(String value) {
        if (value.length() > 16) {
            throw new IllegalArgumentException("Prefixes must be 16 characters or less");
        }
        prefix = value;
    }

    public void setSuffix(String value) {
        if (value.length() > 16) {
            throw new IllegalArgumentException("Suffixes must be 16 characters or less");
        }
        suffix = value;
    }

    /** An entry is on one team of a scoreboard at a time. */
    public void addEntry(String entry) {
        for (Team other : board.teams.values()) {
            other.entries.remove(entry);
        }
        entries.add(entry);
    }

    /**
     * Only drops the name from the board's map; unlike Bukkit, later calls on this team keep
     * working instead of throwing IllegalStateException.
     */
    public void unregister() {
        board.teams.remove(name);
    }
}
