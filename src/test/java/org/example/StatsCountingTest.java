/*
 * Plays out kills, deaths, ore breaks and animal kills, then reads the stats heads in the /fk menu
 * (slot 4) and in /fk stats (slot 0 and on). The first test checks that the counts reach both
 * menus and the data file, and that they survive a restart. The second checks that a self-attack,
 * a non-ore block, a monster kill and a break made during a pause add nothing beyond the death and
 * the one later ore.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 29 (issue 4): kills, deaths, ores and animals are counted in match and all-time stats and saved. */
class StatsCountingTest {
    @TempDir
    File folder;

    /**
     * The start of a stats head line; the player's name and lore follow.
     */
    static final String HEAD = "SKULL_ITEM:3 x1 name=Stats: ";

    /** The entity id printed by the last spawn line of the output. */
    static String id(List<String> out) {
        List<String> spawned = TestServer.grep(out, "[spawn] ");
        String line = spawned.get(spawned.size() - 1);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    @Test
    void killDeathOreAndAnimalShowInBothMenusAndSurviveRestart() throws Exception {
        TestServer s = new TestServer(folder);
        // 25 damage is more than Bob's 20 health, so Bob dies by Alice. The diamond ore is placed
        // and broken by Alice, and a pig is spawned for her to kill.
        List<String> out = s.run("join Alice", "join Bob", "attack Alice Bob 25", "place Alice 5 64 5 DIAMOND_ORE",
                "break Alice 5 64 5", "spawn PIG 3 64 3");
        // Alice kills the pig and then dies in lava, giving the numbers 1 kill, 1 death, 1 ore and
        // 1 animal.
        out = s.run("kill Alice " + id(out), "hurt Alice LAVA 30", "Alice: /fk", "inv Alice", "Alice: /fk stats", "inv Alice");
        String alice = "Alice lore=Kills: 1 | Deaths: 1 | Ores mined: 1 | Animals killed: 1";
        assertTrue(TestServer.has(out, "4: " + HEAD + alice), String.join("\n", out));
        assertTrue(TestServer.has(out, "0: " + HEAD + alice), String.join("\n", out));
        assertTrue(TestServer.has(out, "1: " + HEAD + "Bob lore=Kills: 0 | Deaths: 1 | Ores mined: 0 | Animals killed: 0"));
        // The animal count must already be in the data file before any restart.
        String saved = new String(Files.readAllBytes(new File(folder, "plugins/Tr0NFK/data.yml").toPath()), "UTF-8");
        assertTrue(saved.contains("animalsKilled: 1"), saved);

        // Bob's death and Alice's counts must come back from the saved file.
        TestServer second = s.restart();
        out = second.run("join Alice", "join Bob", "Alice: /fk stats", "inv Alice");
        assertTrue(TestServer.has(out, "0: " + HEAD + alice), String.join("\n", out));
        assertTrue(TestServer.has(out, "1: " + HEAD + "Bob lore=Kills: 0 | Deaths: 1"), String.join("\n", out));
        second.stop();
    }

    @Test
    void selfKillsOtherBlocksMonstersAndCancelledBreaksDoNotCount() throws Exception {
        TestServer s = new TestServer(folder);
        // Bob hits himself, which is a death but no kill. Stone is broken, which is not an ore.
        // Gold ore is placed for Bob, and a zombie is spawned.
        List<String> out = s.run("join Alice", "join Bob", "op Alice", "attack Bob Bob 25", "hurt Alice LAVA 30",
                "place Alice 1 64 1 STONE", "break Alice 1 64 1", "place Alice 5 64 5 GOLD_ORE", "spawn ZOMBIE 2 64 2");
        // The zombie is killed, the match is started and paused, and Bob breaks the gold ore once
        // while paused and once after the resume.
        out = s.run("kill Alice " + id(out), "Alice: /fk start", "Alice: /fk pause", "break Bob 5 64 5",
                "Alice: /fk resume", "break Bob 5 64 5", "Alice: /fk stats", "inv Alice");
        // Bob's first break is refused by the pause; only the second one takes the ore and counts.
        assertTrue(TestServer.has(out, "0: " + HEAD + "Alice lore=Kills: 0 | Deaths: 1 | Ores mined: 0 | Animals killed: 0"),
                String.join("\n", out));
        assertTrue(TestServer.has(out, "1: " + HEAD + "Bob lore=Kills: 0 | Deaths: 1 | Ores mined: 1 | Animals killed: 0"),
                String.join("\n", out));
        s.stop();
    }
}
