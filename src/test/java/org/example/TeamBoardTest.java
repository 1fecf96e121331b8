/*
 * Builds a team through the op menus, lets the once-a-second board refresh run, and reads each
 * player's scoreboard. Team members, prefix and friendly fire must follow the team and settings.
 * The health line below names and friendly-fire damage must follow the two settings toggled later.
 * The second test gives two teams the same name and checks that refreshing still works.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 32: each second every player's board gets the team colours, health and friendly-fire flag. */
class TeamBoardTest {
    @TempDir
    File folder;

    @Test
    void boardsFollowTeamsAndSettings() throws Exception {
        TestServer s = new TestServer(folder);
        // The 21 extra ticks let one board refresh happen after the menu clicks, which form a red
        // team of Alice and Bob and leave Carol out.
        List<String> out = s.run(21, "join Alice", "join Bob", "join Carol", "op Alice", "Alice: /fk team",
                "click Alice 40", "click Alice 13", "click Alice 28", "click Alice 24", "click Alice 10",
                "click Alice 10", "close Alice");
        out = s.run("board Alice", "board Carol", "attack Alice Bob 3", "look Bob");
        // With friendly fire off, Alice's 3 damage leaves Bob at 20.0. Carol, outside the team,
        // has the below-name line.
        TestServer.expect(out, "[board Alice] team t1 prefix '' friendly fire false members [Bob, Alice]",
                "[board Carol] below name", "[look Bob] at world 0.5 64.0 0.5 yaw 0.0, mode ADVENTURE, health 20.0");
        assertFalse(TestServer.has(out, "[board Alice] below name"));
        // Carol's board shows the red colour code as the t1 prefix, while Alice's shows an empty
        // one.
        assertEquals(ChatColor.RED.toString(), s.server.getPlayer("Carol").getScoreboard().getTeam("t1").getPrefix());
        // Slots 20 and 21 are toggled, and 21 ticks pass so the next refresh picks up the change.
        out = s.run(21, "Alice: /fk settings", "click Alice 20", "click Alice 21", "close Alice");
        out = s.run("board Alice", "attack Alice Bob 3", "look Bob");
        // Friendly fire now lets the 3 damage through: 20-3=17.
        TestServer.expect(out, "[board Alice] team t1 prefix '' friendly fire true", "[board Alice] below name",
                "health 17.0");
        s.stop();
    }

    @Test
    void boardsKeepUpdatingWhenTwoTeamsShareAName() throws Exception {
        TestServer s = new TestServer(folder);
        // Two teams are created and both renamed "Same"; only the second one gets Alice.
        s.run("join Alice", "op Alice", "Alice: /fk team", "click Alice 40", "click Alice 11", "Alice: Same",
                "click Alice 40", "click Alice 40", "click Alice 11", "Alice: Same", "click Alice 24",
                "click Alice 10", "close Alice");
        s.run(21, "Alice: /fk settings", "click Alice 20", "close Alice");
        List<String> out = s.run("board Alice");
        // The boards key the teams as t1 and t2, so both appear even though their names are equal.
        TestServer.expect(out, "[board Alice] team t2 prefix '' friendly fire true members [Alice]",
                "[board Alice] team t1 prefix '' friendly fire true members []");
        // No refresh task failed with an exception over the whole run.
        assertFalse(TestServer.has(s.all(), "generated an exception"));
        s.stop();
    }
}
