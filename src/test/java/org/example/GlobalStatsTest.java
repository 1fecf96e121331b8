package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: /fk stats shows the all-time stats as heads, sorted by name; no click moves anything. */
class GlobalStatsTest {
    @TempDir
    File folder;

    @Test
    void anyoneSeesGlobalStatsHeadsAndNoClickMovesAnything() throws Exception {
        TestServer s = new TestServer(folder);
        // Alice's attack gives her one kill and Bob one death. The clicks try a plain click, a
        // shift click on a head and a shift click at raw slot 81; the look below proves Bob's
        // diamonds never left him.
        List<String> out = s.run("join Bob", "join Alice", "attack Alice Bob 25", "give Bob DIAMOND 2", "Bob: /fk stats",
                "click Bob 0", "click Bob 1 shift", "click Bob 81 shift", "inv Bob", "look Bob");
        String all = String.join("\n", out);
        assertTrue(TestServer.has(out, "[Bob opens] [FK] Global Stats"), all);
        // Alice is listed before Bob although she joined after him, so the heads follow name
        // order, not join order.
        assertTrue(TestServer.has(out, "[inv Bob] 0: SKULL_ITEM:3 x1 name=Stats: Alice lore=Kills: 1 | Deaths: 0"), all);
        assertTrue(TestServer.has(out, "[inv Bob] 1: SKULL_ITEM:3 x1 name=Stats: Bob lore=Kills: 0 | Deaths: 1"), all);
        // Two heads and the nine border panes stay; Bob's diamonds stay with him.
        assertEquals(12, TestServer.grep(out, "[inv Bob]").size(), all);
        assertTrue(out.contains("[look Bob] inventory 0: DIAMOND x2;"), all);
        s.stop();
    }
}
