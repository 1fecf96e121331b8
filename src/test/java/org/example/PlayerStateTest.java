/*
 * Runs one server through the base setup, then a script of moves, damage, a game-mode switch, a
 * match start and Bob's quit. All output is checked for each join, zone, death, mode and pause
 * message. The server is then restarted on the same folder, and the test checks that Bob comes
 * back at the spot where he quit.
 */
package org.example;

import static org.example.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: join, quit, death, game mode and zone messages, auto-pause on quit, back to the last spot on join. */
class PlayerStateTest {
    /**
     * JUnit gives each test a fresh folder, and that folder also holds the saved data the restart
     * reads back.
     */
    @TempDir
    File folder;

    @Test
    void playerMessagesAutoPauseAndLastLocation() throws Exception {
        TestServer s = new TestServer(folder);
        // The shared BaseCaptureTest setup lines must already show Bob's join to Alice, so both
        // players are online before the script runs.
        assertTrue(has(s.run(BaseCaptureTest.BASES), "[Alice] [+] Bob"));
        List<String> out = s.run("Alice: /fk settings", "click Alice 19", "click Alice 28", "close Alice",
            "move Bob 20 64 4", "move Bob 20 64 3", "move Bob 20 64 4", "move Bob 20 64 10",
            "hurt Bob FALL 30", "attack Alice Bob 30", "Alice: /gmc", "Alice: /fk start", "move Bob 7 64 7", "quit Bob");
        // Lines are joined so each expected message is matched as a substring, wherever it falls
        // in the output.
        String all = String.join("\n", out);
        for (String line : new String[] {"[Bob] [FK] You entered Team1 base.", "[Bob] [FK] Bob entered Team1 chest room.",
            "[Bob] [FK] Bob left Team1 chest room.", "[Bob] [FK] You left Team1 base.", "[Alice] [x] Bob died from a fatal fall.",
            "[Alice] [x] Bob was slain by Alice.", "[Bob] [FK] Alice has switched to creative mode.", "[Alice] [-] Bob",
            "[Alice] [FK] The game is now paused."}) {
            assertTrue(all.contains(line), line + " in\n" + all);
        }

        // restart stops this server and starts a new one on the same folder, so only what was
        // saved carries over.
        s = s.restart();
        // Three extra ticks pass after the join before Bob's position is read.
        s.run(3, "join Bob");
        // 7 64 7 is the last spot Bob moved to before he quit.
        assertTrue(has(s.run("look Bob"), "[look Bob] at world 7.0 64.0 7.0"));
        s.stop();
    }
}
