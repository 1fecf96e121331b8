/*
 * Loads a saved running game and checks the action bar text Alice gets as she turns and changes
 * worlds, then checks that stopping the game blanks the bar.
 */
package org.example;

import static org.example.GameTest.ALICE;
import static org.example.GameTest.saved;
import static org.example.TestServer.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 20: while the game runs, the action bar shows the day and arrows to the base, the KOTH and a Nether portal. */
class HudTest {
    @TempDir
    File folder;

    @Test
    void actionBarShowsDayAndArrows() throws Exception {
        // The base center is 10 blocks from the origin along +z and the KOTH zone 30 blocks along
        // +x, which gives the 10m and 30m expected below.
        TestServer s = saved(folder, "settings: {compassEnabled: true, currentDay: 3}\ngame: {state: running}\n"
                + "teams: {nextId: 2, entries: {'1': {name: Red, color: RED, base: {radius: 5, world: world, x: 0, y: 64, z: 10},"
                + " members: [" + ALICE + "]}}}\nkoth: {enabled: true, zoneRadius: 3, zoneWorld: world, zoneX: 30, zoneY: 64,"
                + " zoneZ: 0, rewards: [{'==': org.bukkit.inventory.ItemStack, type: DIAMOND}]}\n");
        List<String> out = s.run(20, "join Alice", "op Alice", "move Alice 0 64 0 world 0", "wait 20",
                "Alice: /fk koth start", "wait 20", "move Alice 0 64 0 world 90");
        // Facing yaw 0, the base reads ↑ and the KOTH reads ←. After she turns to yaw 90, both
        // arrows rotate: the base reads ← and the KOTH reads ↓. The KOTH part appears only once
        // the zone is started.
        expect(out, "[Alice actionbar] Day: 3 | Base: \u2191 10m", "[Alice actionbar] Day: 3 | Base: \u2191 10m | KOTH: \u2190 30m",
                "[Alice actionbar] Day: 3 | Base: \u2190 10m | KOTH: \u2193 30m");
        out = s.run(20, "portal Alice nether", "wait 20", "move Alice 20 64 0 world_nether 0", "wait 20",
                "Alice: /fk stop");
        // In world_nether the bar shows the portal instead of the base and the KOTH. It reads 0m
        // where the portal was made and 20m after she moves 20 blocks along x.
        expect(out, "[Alice actionbar] Day: 3 | Portal: \u2191 0m", "[Alice actionbar] Day: 3 | Portal: \u2192 20m");
        List<String> bars = TestServer.grep(out, "[Alice actionbar]");
        // The last bar after /fk stop is two spaces, the form the HUD uses for a blank bar.
        assertEquals("[Alice actionbar]  ", bars.get(bars.size() - 1));
        s.stop();
    }
}
