/*
 * Pauses a running game on the base layout from BaseCaptureTest. Bob, who is not an op, then tries
 * each blocked action, and the test checks that nothing changed. Alice, an op, can still move, and
 * Bob can still use a bed.
 */
package org.example;

import static org.example.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: while paused, non-ops can neither build, use, hurt, be hurt nor move; beds stay usable. */
class PauseProtectionTest {
    @TempDir
    File folder;

    @Test
    void pauseFreezesNonOps() throws Exception {
        TestServer s = new TestServer(folder);
        s.run(BaseCaptureTest.BASES);
        s.run("Alice: /fk start", "place Bob -18 64 2 CHEST", "place Bob -22 64 -2 BED_BLOCK", "give Bob WATER_BUCKET",
            "Alice: /fk pause");
        List<String> out = s.run("place Bob -20 64 4 CHEST", "break Bob -18 64 2", "use Bob -20 64 -2", "hurt Bob FALL 5",
            "attack Bob Alice 5", "move Bob -20 64 -3", "move Alice 0 64 0", "Bob: /fk show", "look Bob", "look Alice");
        String all = String.join("\n", out);
        // The capture zone is unchanged, and Bob stays in place with full health and a full
        // bucket. Alice took no damage, yet her move went through.
        for (String line : new String[] {"[Bob] Capture zone X:-21 -> -17 | Y:64 -> 65 | Z:1 -> 3",
            "[look Bob] at world -19.5 64.0 0.5 yaw 0.0, mode SURVIVAL, health 20.0", "[look Bob] held WATER_BUCKET x1",
            "[look Alice] at world 0.0 64.0 0.0 yaw 0.0, mode SURVIVAL, health 20.0"}) {
            assertTrue(all.contains(line), line + " in\n" + all);
        }
        // This bed use goes through: the spawn is set and the water bucket ends up empty.
        out = s.run("use Bob -22 64 -2", "look Bob");
        assertTrue(has(out, "[Bob] [FK] Your spawn point has been set to this bed."));
        assertTrue(has(out, "[look Bob] held BUCKET x1"), String.join("\n", out));
        s.stop();
    }
}
