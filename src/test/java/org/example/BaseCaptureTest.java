/*
 * Drives a TestServer through scripted command lines to check chest-room capture. An enemy
 * standing in a base's chest zone gets a capture bossbar that climbs from 0% to 100%, and at 100%
 * the owning team is eliminated. The game ends with a winner only when a single base is left.
 * BASES builds two teams with one chest each through Alice's team menu, and BuildRulesTest reuses
 * it. The second test checks the refusals before a capture can start, and that time spent paused
 * does not move the capture on.
 */
package org.example;

import static org.example.TestServer.grep;
import static org.example.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: enemies in a chest room capture the base while the assault cap is on. */
class BaseCaptureTest {
    /** Team1 (Alice) base around 20 64 0, Team2 (Bob) around -20 64 0, radius 5, one chest each. */
    static final String[] BASES = {"join Alice", "op Alice", "join Bob", "move Alice 20 64 0", "Alice: /fk team",
        "click Alice 40", "click Alice 24", "click Alice 10", "click Alice 40", "click Alice 22", "Alice: 5",
        "click Alice 40", "click Alice 40", "click Alice 24", "click Alice 11", "click Alice 40", "move Alice -20 64 0",
        "click Alice 22", "Alice: 5", "close Alice", "place Alice 20 64 2 CHEST", "place Bob -20 64 2 CHEST"};

    @TempDir
    File folder;

    @Test
    void enemyInChestRoomCapturesBaseAndLastBaseWins() throws Exception {
        TestServer s = new TestServer(folder);
        s.run(BASES);
        // Bob steps to 20 64 3, one block past Alice's chest at z 2, which puts him inside Team1's
        // chest room, so the first read already shows the bossbar at 0%.
        List<String> out = s.run(25, "Alice: /fk settings", "click Alice 42", "Alice: 1", "Alice: /fk start", "move Bob 20 64 3");
        assertTrue(has(out, "[Bob bossbar] Capturing Team1 0%"), String.join("\n", out));
        // Capture advances with real time rather than with server steps, so the test sleeps a
        // little over a second before it expects 100%.
        Thread.sleep(1100);
        out = s.run(25);
        assertTrue(has(out, "[Bob bossbar] Capturing Team1 100%"), String.join("\n", out));
        // Once Team1 is gone only Team2 still has a base, and that is what ends the game and names
        // the winner.
        assertTrue(has(out, "[Alice] [FK] Team Team1 has been eliminated by Team2 (Bob)."));
        assertTrue(has(out, "[server] [FK] Team2 has won the game!"));
        assertTrue(has(out, "[Alice] [FK] The game has been stopped."));
        s.stop();
    }

    @Test
    void captureNeedsAssaultCapAndPlayersTakesItsTimeWithoutPausesAndWinsOnlyAsLastBase() throws Exception {
        TestServer s = new TestServer(folder);
        s.run(BASES);
        // A third team with a chest at 0 64 40 keeps two bases standing after Team1 falls, so the
        // later elimination must not end the game.
        s.run("Alice: /fk team", "click Alice 40", "move Alice 0 64 40", "click Alice 22", "Alice: 5",
            "Alice: /gmc", "place Alice 0 64 40 CHEST", "move Alice 0 64 20", "Alice: /fk settings", "click Alice 13", "Alice: 2", "click Alice 43", "Alice: 2", "click Alice 42", "Alice: 2",
            "Alice: /fk start");
        // Before the assault cap day is reached, entering the zone only gets a refusal message and
        // no bossbar appears.
        List<String> out = s.run(25, "move Bob 20 64 3");
        assertTrue(has(out, "[Bob] [FK] Assault cap is not active yet. You cannot capture this chest room."), String.join("\n", out));
        assertFalse(has(out, "bossbar"));
        // Bob leaves to z 10, outside the radius of 5, and comes back after the day change, so his
        // entry is checked again with the assault cap active; now the required player count stops
        // him.
        out = s.run(25, "move Bob 20 64 10", "Alice: /fk setday 2", "move Bob 20 64 3");
        assertTrue(has(out, "[Bob] [FK] To capture this chest room, you need 2 players from your team inside the zone."));
        assertFalse(has(out, "bossbar"), String.join("\n", out));

        // Lowering the required count while Bob still stands in the zone starts the capture
        // without him moving.
        out = s.run(25, "Alice: /fk settings", "click Alice 43", "Alice: 1");
        assertTrue(has(out, "[Bob bossbar] Capturing Team1 0%"), String.join("\n", out));
        // The capture is paused for 1.8 s and then resumed, and the sleeps use wall-clock time, so
        // any progress made during the pause would show up in the next read.
        s.run("Alice: /fk pause");
        Thread.sleep(1800);
        s.run("Alice: /fk resume");
        Thread.sleep(500);
        out = s.run(25);
        // The pattern accepts only two-digit percentages, 10 to 99, so the capture must have
        // advanced but not yet finished after the pause.
        assertTrue(grep(out, "[Bob bossbar]").stream().anyMatch(l -> l.matches(".*Capturing Team1 [1-9][0-9]%")), String.join("\n", out));
        assertFalse(has(out, "eliminated"));
        Thread.sleep(1600);
        // The reply that the game is already running shows that the elimination left the game
        // going, because the base at 0 64 40 still stands beside Team2's.
        out = s.run(25, "Alice: /fk start");
        assertTrue(has(out, "[Bob] [FK] Team Team1 has been eliminated by Team2 (Bob)."), String.join("\n", out));
        assertFalse(has(out, "has won"), String.join("\n", out));
        assertTrue(has(out, "[Alice] [FK] The game is already running."));
        s.stop();
    }
}
