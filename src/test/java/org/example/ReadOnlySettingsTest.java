/*
 * Checks the menu that /fk opens for anyone. In the first test, the op Alice stores three diamonds
 * as the base inventory and starts the match. Bob then opens the menu while a cow is spawned and
 * killed about a second later, and the test expects the timer and his stats head to be redrawn.
 * The nether-cap item and both list screens must open without changing anything or handing out
 * items. The second test checks that an op's clicks in this layout change nothing either.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: /fk opens the read-only "Settings" menu for anyone. */
class ReadOnlySettingsTest {
    /**
     * A fresh folder for each test, so no saved settings leak between them.
     */
    @TempDir
    File folder;

    @Test
    void readOnlyMenuRefreshesAndOpensTheTwoListsOnly() throws Exception {
        TestServer s = new TestServer(folder);
        // Through the op settings menu, Alice saves the three diamonds as the base inventory
        // (later seen in slot 10), and the match is started so the timer runs.
        s.run("join Alice", "join Bob", "op Alice", "Alice: /fk settings", "click Alice 41", "give Alice DIAMOND 3",
                "click Alice 81", "close Alice", "Alice: /fk start");
        // The spawn line prints the cow's entity id, which the kill line needs.
        List<String> first = s.run("Bob: /fk", "inv Bob", "spawn COW 1 64 1");
        Thread.sleep(1100); // the match clock runs on real time
        // The 40 extra ticks give the open menu time to be redrawn with the new timer and Bob's
        // animal kill.
        List<String> out = s.run(40, "kill Bob " + StatsCountingTest.id(first));
        // Bob clicks the nether-cap item, opens both lists with 50 and 51 (49 in between), and
        // clicks the diamonds in slot 10. None of these clicks may change a setting or move an
        // item into his inventory.
        out = s.run("inv Bob", "click Bob 18", "click Bob 50", "click Bob 49", "click Bob 51", "click Bob 10", "inv Bob",
                "close Bob", "look Bob");
        // Both batches are joined so a failure message shows everything.
        String all = String.join("\n", first) + "\n" + String.join("\n", out);
        assertTrue(TestServer.has(first, "[Bob opens] [FK] Settings"), all);
        assertTrue(TestServer.has(first, "[inv Bob] 0: WATCH x1 name=Match timer lore=Total time: 00:00:00"), all);
        assertTrue(TestServer.has(first, "[inv Bob] 4: SKULL_ITEM:3 x1 name=Stats: Bob lore=Kills: 0 | Deaths: 0 | Ores mined: 0 | Animals killed: 0"), all);
        // A second later the clock and the own head have been redrawn.
        assertTrue(TestServer.has(out, "[inv Bob] 0: WATCH x1 name=Match timer lore=Total time: 00:00:"), all);
        // After a real second the timer must no longer read all zeros.
        assertFalse(TestServer.has(out, "Total time: 00:00:00"), all);
        assertTrue(TestServer.has(out, "[inv Bob] 4: SKULL_ITEM:3 x1 name=Stats: Bob lore=Kills: 0 | Deaths: 0 | Ores mined: 0 | Animals killed: 1"), all);
        assertTrue(TestServer.has(out, "[inv Bob] 18: OBSIDIAN x1 name=Nether cap"), all);
        assertTrue(TestServer.has(out, "[Bob opens] [FK] Allowed Blocks"), all);
        assertTrue(TestServer.has(out, "[Bob opens] [FK] Base Inventory"), all);
        assertTrue(TestServer.has(out, "[inv Bob] 10: DIAMOND x3"), all);
        // The exact line "inventory empty" proves that clicking the diamonds gave Bob nothing.
        assertTrue(out.contains("[look Bob] inventory empty"), all);
        s.stop();
    }

    @Test
    void anOpInTheReadOnlyMenuChangesNothing() throws Exception {
        TestServer s = new TestServer(folder);
        // This is the same setup as the first test: the base inventory gets one stack of diamonds.
        s.run("join Alice", "op Alice", "Alice: /fk settings", "click Alice 41", "give Alice DIAMOND 3", "click Alice 81",
                "close Alice");
        // Slot 40 shows Night vision in the read-only layout; slot 10 of the base inventory holds the diamonds.
        List<String> out = s.run("Alice: /fk", "click Alice 40", "click Alice 51", "click Alice 10", "close Alice",
                "Alice: /fk", "inv Alice", "look Alice");
        String all = String.join("\n", out);
        // No change is broadcast, even though Alice is op.
        assertFalse(TestServer.has(out, "Settings Update"), all);
        // Night vision is still disabled after the click on slot 40.
        assertTrue(TestServer.has(out, "[inv Alice] 40: WOOL:14 x1 name=Night vision lore=Status: Disabled"), all);
        // The base inventory still reports one item after the click on its slot 10.
        assertTrue(TestServer.has(out, "[inv Alice] 51: CHEST x1 name=Base inventory lore=1 items"), all);
        assertTrue(out.contains("[look Alice] inventory empty"), all);
        s.stop();
    }
}
