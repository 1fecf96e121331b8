/*
 * Checks /fly. Without arguments it opens a "Fly Speed" menu of boots; clicking one sets the
 * speed. /fly speed N sets it directly for the sender or a named player. Flight speed becomes 0.1
 * times N, and the command refuses the console, out-of-range or unreadable speeds and unknown
 * players. A fresh server with Alice and Bob joined is built before each test and stopped after
 * it.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26: /fly opens the speed menu, /fly speed <1-5> [player]; flight allowed at 0.1 x N. */
class FlyTest {
    @TempDir
    File folder;
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        s = new TestServer(folder);
        s.run("join Alice", "join Bob");
    }

    @AfterEach
    void stop() {
        s.stop();
    }

    /**
     * Joins all output of the lines into one text and checks each expected text as a substring, so
     * one expected text may span several adjacent output lines.
     */
    void has(String[] lines, String... texts) {
        String out = String.join("\n", s.run(lines));
        for (String text : texts) {
            assertTrue(out.contains(text), text + " in:\n" + out);
        }
    }

    @Test
    void menuAndSpeedCommand() {
        // The slot-6 click sets speed 3x, giving a fly speed of 0.3 = 0.1 × 3; the same click
        // turns flight on and closes the menu.
        has(new String[] {"Alice: /fly", "inv Alice", "click Alice 6", "look Alice"},
                "[Alice opens] Fly Speed", "2: LEATHER_BOOTS x1 name=Wood Boots lore=x1 Speed", "8: DIAMOND_BOOTS x1 name=Diamond Boots",
                "[Alice closes] Fly Speed", "[Alice] [FK] Fly speed set to 3x.", "flying true, allow flight true, fly speed 0.3,");
        // Bob sets Alice's speed to 5, giving 0.5, and both the sender and the target get a
        // message.
        has(new String[] {"Bob: /fly speed 5 Alice", "look Alice"}, "[Bob] [FK] Fly speed set to 5x for Alice.",
                "[Alice] [FK] Your fly speed has been set to 5x.", "fly speed 0.5,");
    }

    @Test
    void refusals() {
        // The console is refused twice in a row, even when it names a target player.
        has(new String[] {"fly", "fly speed 2 Bob"}, "[server] [FK] This command is only for players.\n[server] [FK] This command is only for players.");
        // Speeds 0 and 6 fall outside 1 to 5, "x" gets the speed usage line, an unknown name is
        // reported, and an unknown subcommand gets the full usage line.
        has(new String[] {"Bob: /fly speed 0", "Bob: /fly speed 6", "Bob: /fly speed x", "Bob: /fly speed 2 Zed", "Bob: /fly foo"},
                "[Bob] [FK] Speed must be between 1 and 5.\n[Bob] [FK] Speed must be between 1 and 5.",
                "[Bob] [FK] Usage: /fly speed <1-5> [player]", "[Bob] [FK] Player not found: Zed",
                "[Bob] [FK] Usage: /fly [speed <1-5> [player]]");
        // An empty slot of the menu does nothing and keeps it open.
        has(new String[] {"Bob: /fly", "click Bob 3", "inv Bob", "look Bob"}, "[inv Bob] Fly Speed",
                "flying false, allow flight false, fly speed 0.1,");
    }
}
