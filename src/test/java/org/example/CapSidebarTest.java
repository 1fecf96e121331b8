/*
 * Checks the per-player "Caps" sidebar that /fk scoreboard turns on and off. Each line is read
 * from the "board" dump, and its score after "=" fixes its place, from 6 at the top down to 1. The
 * day, the countdown to the next day and each cap's day are shown, and a cap is shown as ✓ once
 * its day is reached. The second test covers bad arguments, repeated "on", the toggle form, and
 * /fk start turning the sidebar back on.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: /fk scoreboard [on|off] shows the "Caps" sidebar with the day, the next day and the cap days. */
class CapSidebarTest {
    @TempDir
    File folder;

    @Test
    void sidebarShowsDayAndCapsAndGoesAway() throws Exception {
        TestServer s = new TestServer(folder);
        // Settings slot 12 is set to 5, which is the day the sidebar then shows for the PvP cap.
        List<String> out = s.run("join Alice", "join Bob", "op Alice", "Alice: /fk settings", "click Alice 12", "Alice: 5",
                "Alice: /fk setday 2", "Bob: /fk scoreboard", "board Bob", "Bob: /fk scoreboard off", "board Bob");
        String all = String.join("\n", out);
        assertTrue(out.contains("[Bob] [FK] Cap scoreboard is now enabled."), all);
        // On day 2 with no game started, the countdown still shows a full 00:20:00 and only the
        // PvP cap, set to day 5, is shown as not yet reached.
        for (String line : new String[] {"sidebar Caps", "  Day: 2 = 6", "  Next day: 00:20:00 = 5", "  Nether cap: ✓ = 4",
                "  End cap: ✓ = 3", "  PvP cap: 5 = 2", "  Assault cap: ✓ = 1"}) {
            assertTrue(out.contains("[board Bob] " + line), line + "\n" + all);
        }
        assertTrue(out.contains("[Bob] [FK] Cap scoreboard is now disabled."), all);
        // Exactly one sidebar header appears, because the second board dump runs after "off" and
        // has none.
        assertTrue(TestServer.grep(out, "[board Bob] sidebar").size() == 1, all);
        s.stop();
    }

    @Test
    void usageOnTwiceAndTheStartTurnItOnWithTheCapReached() throws Exception {
        TestServer s = new TestServer(folder);
        // "maybe" gets the usage line; "on" given twice answers "enabled" both times; the bare /fk
        // scoreboard then turns the sidebar off, since it was on.
        List<String> out = s.run("join Alice", "op Alice", "Alice: /fk settings", "click Alice 12", "Alice: 5",
                "Alice: /fk scoreboard maybe", "Alice: /fk scoreboard on", "Alice: /fk scoreboard on", "board Alice",
                "Alice: /fk scoreboard", "Alice: /fk start", "Alice: /fk setday 5");
        out.addAll(s.run("wait 25", "board Alice"));
        String all = String.join("\n", out);
        assertTrue(out.contains("[Alice] [FK] Usage: /fk scoreboard [on|off]"), all);
        // Two "enabled" replies come from the two explicit "on" commands; the sidebar turned back
        // on by /fk start is then seen through the board dump, not through this reply.
        assertTrue(TestServer.grep(out, "Cap scoreboard is now enabled.").size() == 2, all);
        assertTrue(out.contains("[Alice] [FK] Cap scoreboard is now disabled."), all);
        assertTrue(out.contains("[board Alice]   PvP cap: 5 = 2"), all);
        // The start shows the sidebar again; on day 5 the PvP cap is reached and the clock runs.
        assertTrue(out.contains("[board Alice]   PvP cap: ✓ = 2"), all);
        assertTrue(out.contains("[board Alice]   Day: 5 = 6"), all);
        assertFalse(TestServer.has(TestServer.grep(out, "Day: 5"), "Next day: 00:20:00"), all);
        s.stop();
    }
}
