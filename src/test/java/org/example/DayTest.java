/*
 * Checks how the current day changes and what crossing a cap day triggers. The server starts from
 * saved YAML in which Nether opens on day 2, End and PvP on day 3 and the assault cap on day 4,
 * with the start day filled in. Each cap is announced when the day moves past it, whether by /fk
 * setday or by the 20-minute day cycle. At the assault cap, a team whose base holds no chest is
 * eliminated. Alice's chest at 1 64 11 lies within Red's radius of 5 around 0 64 10, so only Blue
 * is ever eliminated.
 */
package org.example;

import static org.example.GameTest.ALICE;
import static org.example.GameTest.BOB;
import static org.example.GameTest.saved;
import static org.example.TestServer.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: the day, set by /fk setday or by the 20-minute cycle; its cap announcements. */
class DayTest {
    /** Caps on days 2 (Nether), 3 (End, PvP) and 4 (assault); Red (Alice) and Blue (Bob) have bases. */
    static final String CAPS = "settings: {netherCapDay: 2, endCapDay: 3, pvpCapDay: 3, tntCapDay: 4, currentDay: %d}\n"
            + "teams: {nextId: 3, entries: {'1': {name: Red, color: RED, base: {radius: 5, world: world, x: 0, y: 64, z: 10},"
            + " members: [" + ALICE + "]}, '2': {name: Blue, color: BLUE, base: {radius: 5, world: world, x: 100, y: 64,"
            + " z: 100}, members: [" + BOB + "]}}}\n";

    @TempDir
    File folder;

    static final String NETHER = "[FK] Nether cap is now enabled.", END = "[FK] End cap is now enabled.",
            PVP = "[FK] PvP is now enabled.", ASSAULT = "[FK] Assault cap is now enabled.",
            WARN = "[FK] Warning: If your base does not have a chest before the assault cap, you will be eliminated!",
            BLUE_OUT = "[FK] Team Blue has been eliminated (no chest in base after assault cap).";

    @Test
    void setdayAnnouncesCapsAndEliminatesBasesWithoutChest() throws Exception {
        TestServer s = saved(folder, String.format(CAPS, 1));
        List<String> out = s.run("join Alice", "op Alice", "join Bob", "place Alice 1 64 11 CHEST", "Alice: /fk setday 4");
        // A jump from day 1 to day 4 announces every cap crossed on the way, the chest warning and
        // Blue's elimination, and each player receives them.
        expect(out, "[Bob] " + NETHER, "[Bob] " + END, "[Bob] " + PVP, "[Bob] " + ASSAULT, "[Bob] " + WARN, "[Bob] " + BLUE_OUT,
                "[Bob] [FK] Settings Update: Current day is now 4");
        assertEquals(0, TestServer.grep(out, "Team Red has been eliminated").size());
        s.stop();
        String data = new String(Files.readAllBytes(new File(folder, "plugins/Tr0NFK/data.yml").toPath()), "UTF-8");
        // Blue's elimination is saved with its base radius set to 0 in data.yml.
        assertTrue(data.contains("currentDay: 4") && data.contains("name: Blue\n      color: BLUE\n      base:\n        radius: 0\n"), data);
    }

    @Test
    void dayEndsAfterTwentyMinutesOfPlay() throws Exception {
        // Saved 1 ms short of 20 minutes of play on day 1: the next check of the day cycle starts day 2.
        TestServer s = saved(folder, String.format(CAPS, 1) + "game: {state: running, elapsedMillis: 1199999}\n");
        List<String> out = s.run(40, "join Alice");
        expect(out, "[Alice] " + NETHER, "[Alice] [FK] Day 2 has begun.", "[Alice actionbar] Day: 2");
        // The day cycle starts day 2 exactly once, even though the server keeps running after the
        // 20-minute mark.
        assertEquals(1, TestServer.grep(out, "[Alice] [FK] Day").size());
        s.stop();
    }

    @Test
    void capsAnnouncedOnceWhenCrossed() throws Exception {
        TestServer s = saved(folder, String.format(CAPS, 0));
        s.run("join Alice", "op Alice", "join Bob", "place Alice 1 64 11 CHEST");
        List<String> out = s.run("Alice: /fk setday 2");
        expect(out, NETHER);
        // Two lines: the Nether notice and the update of the current day.
        assertEquals(2, TestServer.grep(out, "[Alice] [FK]").size());
        out = s.run("Alice: /fk setday 3");
        // The chest warning comes on day 3, one day before the assault cap; with the day update,
        // Alice gets four lines.
        expect(out, END, PVP, WARN);
        assertEquals(4, TestServer.grep(out, "[Alice] [FK]").size());
        // Repeating day 3, going back to 1 or to -3, which ends at day 0, announces nothing; "x"
        // gets the usage line and Bob, who is not an operator, is refused.
        out = s.run("Alice: /fk setday 3", "Alice: /fk setday 1", "Alice: /fk setday -3", "Alice: /fk setday x", "Bob: /fk setday 9");
        assertEquals(0, TestServer.grep(out, "enabled").size());
        expect(out, "Current day is now 0", "[Alice] [FK] Usage: /fk setday <number>", "[Bob] [FK] You do not have the required permissions.");
        out = s.run("Alice: /fk setday 5");
        // Jumping from day 0 straight to day 5 announces all four caps again and eliminates Blue.
        expect(out, NETHER, END, PVP, ASSAULT, BLUE_OUT);
        out = s.run("Alice: /fk setday 3", "Alice: /fk setday 4");
        expect(out, ASSAULT);
        // Three lines: the updates to days 3 and 4 and the assault notice; stepping back below a
        // cap re-arms its notice, while the warning and Blue's elimination do not repeat.
        assertEquals(3, TestServer.grep(out, "[Alice] [FK]").size());
        s.stop();
    }
}
