/*
 * Writes a data file with two teams before the server starts, then runs /fk show. The output must
 * list the base squares (every team's for a player with no team, only their own team's for a
 * member) and a capture zone around a placed chest. Zone particles are drawn a fixed number of
 * times and must stop early when the player quits. A team whose base has radius 0 is told it has
 * none.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: /fk show lists the base squares and capture zones and draws the zones for 10 s. */
class ShowBasesTest {
    @TempDir
    File folder;

    /** Two saved teams: Red (Alice) with a base around 100 64 100, and Blue (Carol) with the given base. */
    TestServer server(String blueBase) throws Exception {
        // The plugin reads this file when it is enabled, so it must exist before the TestServer
        // constructor runs.
        File data = new File(folder, "plugins/Tr0NFK/data.yml");
        data.getParentFile().mkdirs();
        // Members are stored by UUID, so the joining Alice and Carol are matched to Red and Blue.
        Files.write(data.toPath(), ("teams:\n  nextId: 3\n  entries:\n"
                + "    1: {name: Red, color: RED, members: [" + uuid("Alice") + "],"
                + " base: {radius: 5, world: world, x: 100, y: 64, z: 100}}\n"
                + "    2: {name: Blue, color: BLUE, members: [" + uuid("Carol") + "], base: " + blueBase + "}\n").getBytes("UTF-8"));
        return new TestServer(folder);
    }

    /**
     * Builds the name-based UUID from "OfflinePlayer:" plus the name, the form offline-mode
     * servers give players, so the saved members match the joining ones.
     */
    static UUID uuid(String name) throws Exception {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes("UTF-8"));
    }

    @Test
    void showListsBasesAndZonesWithParticlesForTenSeconds() throws Exception {
        TestServer s = server("{radius: 3, world: world, x: -50, y: 70, z: -50}");
        // The chest at 102 60 101 lies inside Red's base, which Bob, with no team, cannot use as a
        // zone.
        List<String> out = s.run("join Alice", "join Bob", "Bob: /fk show", "place Alice 102 60 101 CHEST");
        // 260 extra ticks is more than 10 s at 20 ticks per second, so all particle drawing has
        // ended before the lines are counted.
        out.addAll(s.run(260, "Alice: /fk show"));
        String all = String.join("\n", out);
        // Bob has no team and sees every base; Alice sees her own team's only.
        for (String line : new String[] {"[Bob] [FK] Base limits:", "[Bob] Red [world]", "[Bob] Blue [world]",
                "[Bob] Base square X:95 -> 105 | Z:95 -> 105 | Y(center):64",
                "[Bob] Base square X:-53 -> -47 | Z:-53 -> -47 | Y(center):70", "[Bob] Capture zone: no chest found in base.",
                "[Alice] Base square X:95 -> 105 | Z:95 -> 105 | Y(center):64",
                "[Alice] Capture zone X:101 -> 103 | Y:60 -> 61 | Z:100 -> 102"}) {
            assertTrue(out.contains(line), line + "\n" + all);
        }
        assertFalse(TestServer.has(out, "[Alice] Blue"), all);
        // The first particle sits at the zone's lower corner (101, 60, 100) offset by 0.5, 0.2 and
        // 0.5.
        assertTrue(out.contains("[Alice particles] MOBSPAWNER_FLAMES at world 101.5 60.2 100.5"), all);
        // Exactly 20 particle lines over the whole run.
        assertEquals(20, TestServer.grep(out, "[Alice particles]").size(), all);
        s.stop();
    }

    @Test
    void aTeamWithoutBaseIsToldAndParticlesStopWhenThePlayerLeaves() throws Exception {
        // Blue is saved with radius 0, which counts as no base.
        TestServer s = server("{radius: 0}");
        List<String> out = s.run("join Alice", "join Carol", "Carol: /fk show", "place Alice 102 60 101 CHEST",
                "Alice: /fk show", "wait 30", "quit Alice");
        String all = String.join("\n", out);
        assertTrue(out.contains("[Carol] Your team does not have a base configured."), all);
        assertFalse(TestServer.has(out, "[Carol] Red"), all);
        assertTrue(TestServer.has(out, "[Alice particles]"), all);
        // After Alice quits, 200 more ticks pass with no particles for her.
        assertFalse(TestServer.has(s.run(200), "[Alice particles]"));
        s.stop();
    }
}
