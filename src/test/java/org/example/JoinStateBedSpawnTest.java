/*
 * Checks the game mode a joining player gets with and without a running game. It also checks where
 * a dead player respawns: at a bed they used, or else at the game start point.
 */
package org.example;

import static org.example.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 30: join state and bed spawns (issue 5). */
class JoinStateBedSpawnTest {
    @TempDir
    File folder;

    @Test
    void joiningAStoppedGameGivesAdventureMode() throws Exception {
        TestServer s = new TestServer(folder);
        // With no game running, a joining player is put in adventure mode.
        TestServer.expect(s.run("join Alice", "look Alice"), "mode ADVENTURE");
        // While a game runs, a joining player keeps their mode.
        TestServer.expect(s.run("op Alice", "Alice: /fk start", "join Bob", "look Bob"), "mode SURVIVAL");
        s.stop();
    }

    @Test
    void bedClickSetsSpawnAndStartPointIsTheFallback() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Alice", "join Bob", "op Bob", "place Alice 10 64 10 BED_BLOCK", "place Alice 12 64 10 STONE");
        // Using a plain block sets no spawn point.
        assertFalse(has(s.run("use Alice 12 64 10", "look Alice"), "spawn point"));
        TestServer.expect(s.run("use Alice 10 64 10", "look Alice"),
                "[Alice] [FK] Your spawn point has been set to this bed.", "bed world 10.0 64.0 10.0");
        // Bob is opped so he can open the settings; slot 44 stores his Nether position as the game
        // start point.
        s.run("move Bob 30 70 -20 world_nether", "Bob: /fk settings", "click Bob 44", "close Bob", "move Bob 0 64 0 world");
        // Alice, who used the bed, respawns there; Bob, who has no bed, falls back to the start
        // point in the Nether.
        TestServer.expect(s.run("hurt Alice VOID 30", "hurt Bob VOID 30", "look Alice", "look Bob"),
                "[look Alice] at world 10.0 64.0 10.0", "[look Bob] at world_nether 30.0 70.0 -20.0");
        s.stop();
    }
}
