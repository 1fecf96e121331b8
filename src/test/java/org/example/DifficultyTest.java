/*
 * Checks /difficulty, given by an operator or from the console. It is stored per world, applied at
 * once, kept across unloading and reloading a world, and kept across a server restart. Both tests
 * read the result back with the "worlds" dump, which lists each world with its difficulty.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: /difficulty from a player or the console, stored per world, applied and re-applied on load. */
class DifficultyTest {
    @TempDir
    File folder;


    @Test
    void storedPerWorldAppliedAndReappliedOnLoad() throws Exception {
        // An "arena" folder with an empty level.dat is created so that /fk map load has a world
        // folder to load.
        assertTrue(new File(folder, "arena").mkdirs() && new File(folder, "arena/level.dat").createNewFile());
        TestServer s = new TestServer(folder);
        // A player sets the world they stand in; the console the first world.
        TestServer.expect(s.run("join Alice", "op Alice", "Alice: /fk map load arena", "tp Alice 0 64 0 arena", "Alice: /difficulty hard",
                "difficulty easy", "worlds"),
                "[Alice] [FK] Difficulty for arena set to hard.", "[server] [FK] Difficulty for world set to easy.",
                "[worlds] world NORMAL difficulty=EASY", "[worlds] arena NORMAL difficulty=HARD");
        // Unloading and loading arena again brings back HARD, so the value comes from storage and
        // not from the loaded world.
        TestServer.expect(s.run("tp Alice 0 64 0 world", "Alice: /fk map unload arena", "Alice: /fk map load arena", "worlds"),
                "World \"arena\" loaded successfully.", "[worlds] arena NORMAL difficulty=HARD");
        // After a restart, the main world still has the EASY setting the console gave it.
        s = s.restart();
        TestServer.expect(s.run("worlds"), "[worlds] world NORMAL difficulty=EASY");
        s.stop();
    }

    @Test
    void levelAliasesAndBadLevels() throws Exception {
        TestServer s = new TestServer(folder);
        // Without operator rights the server's own command refuses it.
        TestServer.expect(s.run("join Alice", "join Bob", "op Alice", "Alice: /diff 0", "Bob: /difficulty hard", "worlds"),
                "Difficulty for world set to peaceful.", "[Bob] You do not have permission to use this command.",
                "world NORMAL difficulty=PEACEFUL");
        // The console may use the short form "h" for hard.
        TestServer.expect(s.run("difficulty h", "worlds"), "world NORMAL difficulty=HARD");
        List<String> out = s.run("Alice: /difficulty", "Alice: /difficulty 7", "difficulty bogus", "worlds");
        // A missing level, 7 and "bogus" each get the usage line, three in all, and the stored
        // HARD stays unchanged.
        assertEquals(3, TestServer.grep(out, "[FK] Usage: /difficulty <peaceful|easy|normal|hard>").size(), String.join("\n", out));
        TestServer.expect(out, "world NORMAL difficulty=HARD");
        s.stop();
    }
}
