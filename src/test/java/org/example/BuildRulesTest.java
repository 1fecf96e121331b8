/*
 * Checks what the plugin lets players place and break, before and after /fk start, using the two
 * bases from BaseCaptureTest. It covers refusals inside an enemy base, a height limit while the
 * game runs, and blocks allowed above that limit. It also covers settings that tighten or loosen
 * these rules, and elimination when a team's last chest is broken. Each probe runs one server line
 * and looks for a refusal message.
 */
package org.example;

import static org.example.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: what players may place and break, in bases and while the game runs. */
class BuildRulesTest {
    @TempDir
    File folder;

    /**
     * Runs the line on the server, so it has side effects, and reports whether any output line
     * carries the plugin's "You cannot" refusal prefix.
     */
    private static boolean refused(TestServer s, String line) {
        return has(s.run(line), "[FK] You cannot ");
    }

    @Test
    void ownBaseFreeEnemyBaseRefusedCaveLimitAllowedBlocksAndLastChest() throws Exception {
        TestServer s = new TestServer(folder);
        s.run(BaseCaptureTest.BASES);
        // After Alice adds a second chest at 22 64 2, the zone spans both chests plus one block
        // around them: chests at x 20 and 22 give X 19 -> 23, z 2 gives Z 1 -> 3, and y 64 gives Y
        // 64 -> 65.
        List<String> out = s.run("place Bob 20 64 -2 CHEST", "place Alice 22 64 2 CHEST", "break Bob 22 64 2", "Alice: /fk show");
        assertTrue(has(out, "[Bob] [FK] You cannot place blocks here."), String.join("\n", out));
        assertTrue(has(out, "[Bob] [FK] You cannot break blocks inside an enemy base."));
        assertTrue(has(out, "[Alice] Capture zone X:19 -> 23 | Y:64 -> 65 | Z:1 -> 3"));
        // Before the game and with default settings, Bob may still put TNT inside Alice's base,
        // unlike the chest he was refused above.
        assertFalse(refused(s, "place Bob 20 64 -3 TNT"));

        s.run("Alice: /fk start");
        // While the game runs, the limit falls between y 50 and y 51: stone at 51 is refused and
        // stone at 50 goes through.
        assertTrue(refused(s, "place Bob 0 51 30 STONE"));
        assertFalse(refused(s, "place Bob 0 50 30 STONE"));
        // After this menu sequence, with STONE in Alice's inventory, stone is accepted at y 60,
        // above the limit that refused y 51.
        s.run("give Alice STONE", "Alice: /fk settings", "click Alice 40", "click Alice 81", "close Alice");
        assertFalse(refused(s, "place Bob 0 60 31 STONE"));

        // Breaking one of Team1's two chests leaves the team in play; only the break of the last
        // chest eliminates it and removes its base.
        assertFalse(has(s.run("break Alice 20 64 2"), "eliminated"));
        out = s.run("break Alice 22 64 2", "Alice: /fk show");
        assertTrue(has(out, "[Bob] [FK] Team Team1 has been eliminated (no chest in base after assault cap)."), String.join("\n", out));
        assertTrue(has(out, "[Alice] Your team does not have a base configured."));
        s.stop();
    }

    @Test
    void assaultCapCreativeNetherAndBlockDataRules() throws Exception {
        TestServer s = new TestServer(folder);
        s.run(BaseCaptureTest.BASES);
        s.run("Alice: /fk settings", "click Alice 13", "Alice: 3", "close Alice", "give Bob FLINT_AND_STEEL");
        // With slot 13 of the settings changed before the game, both TNT and fire in the enemy
        // base are refused.
        assertTrue(refused(s, "place Bob 20 64 -3 TNT"));
        assertTrue(refused(s, "place Bob 20 64 -3 FIRE"));
        // Before the game, losing the only chest does not eliminate the team; /fk show just
        // reports that no chest is found.
        List<String> out = s.run("break Alice 20 64 2", "Alice: /fk show");
        assertFalse(has(out, "eliminated"), String.join("\n", out));
        assertTrue(has(out, "[Alice] Capture zone: no chest found in base."));
        s.run("Alice: /gmc");
        // In creative mode, Alice may place stone inside Bob's base.
        assertFalse(refused(s, "place Alice -20 64 -3 STONE"));

        // Once the game runs on day 3, fire, TNT and breaking are all allowed in the enemy base.
        s.run("Alice: /fk start", "Alice: /fk setday 3", "give Bob FLINT_AND_STEEL");
        assertFalse(refused(s, "place Bob 20 64 -3 FIRE"));
        assertFalse(refused(s, "place Bob 20 64 -4 TNT"));
        assertFalse(refused(s, "break Bob 20 64 -4"));
        s.run("hold Bob 1");
        // Fire placement depends on what Bob holds: after he switches to slot 1, the same
        // placement is refused.
        assertTrue(refused(s, "place Bob 20 64 -5 FIRE"));

        s.run("give Alice WOOL:5", "Alice: /fk settings", "click Alice 40", "click Alice 81", "close Alice");
        // The allowed-block list compares block data as well as type, so WOOL:5 passes and WOOL:4
        // is refused at the same height.
        assertFalse(refused(s, "place Bob 0 60 30 WOOL:5"));
        assertTrue(refused(s, "place Bob 0 60 31 WOOL:4"));
        s.run("move Bob 0 64 0 world_nether");
        // In world_nether, stone at y 60 is accepted, although the same height is refused in the
        // overworld without an allowed block.
        assertFalse(refused(s, "place Bob 0 60 30 STONE"));
        s.stop();
    }

    @Test
    void refusedChestBreakEliminatesNobody() throws Exception {
        TestServer s = new TestServer(folder);
        s.run(BaseCaptureTest.BASES);
        // Alice's break of Bob's chest during play is refused, and so is Bob's break of his own
        // chest while paused; the capture zone that is still listed shows the chest stayed, so
        // nobody is eliminated.
        List<String> out = s.run("Alice: /fk start", "break Alice -20 64 2", "Alice: /fk pause", "break Bob -20 64 2", "Bob: /fk show");
        TestServer.expect(out, "[Alice] [FK] You cannot break blocks inside an enemy base.", "[Bob] Capture zone X:-21 -> -19");
        assertFalse(has(out, "eliminated"), String.join("\n", out));
        s.stop();
    }
}
