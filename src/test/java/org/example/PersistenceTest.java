/*
 * Checks that settings are saved to data.yml, active-profile.yml and the per-map profiles. They
 * must come back after restart() and after switching to another map and back. The second test sets
 * one value in each section on world1 and builds some stats. It then restarts and reads the values
 * back through the same menus.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 31: data.yml, map-profiles/<map>.yml and active-profile.yml are written and read back. */
class PersistenceTest {
    @TempDir
    File folder;


    /**
     * Reads a file under the plugin folder as UTF-8 text.
     */
    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder, "plugins/Tr0NFK/" + path).toPath()), "UTF-8");
    }

    @Test
    void activeMapProfileIsWrittenAndReadBack() throws Exception {
        TestServer s = new TestServer(folder);
        // Slot 32 toggles night vision before world is cloned, then slot 20 toggles friendly fire
        // on world1.
        s.run("join Alice", "op Alice", "Alice: /fk settings", "click Alice 32", "close Alice",
                "Alice: /fk map clone world", "Alice: /fk map switch world1", "Alice: /fk settings", "click Alice 20");
        assertTrue(read("data.yml").contains("nightVisionEnabled: true"));
        assertTrue(read("active-profile.yml").contains("activeMapProfile: world1"));
        s = s.restart();
        // After the restart world1 is active again, and its menu shows both toggles.
        TestServer.expect(s.run("join Alice", "op Alice", "Alice: /fk settings", "inv Alice"),
                "32: WOOL:14 x1 name=Night vision lore=Status: Disabled", "20: WOOL:5 x1 name=Friendly fire lore=Status: Enabled");
        s.stop();
        // The world1 profile file is checked once the server has stopped.
        assertTrue(read("map-profiles/world1.yml").contains("friendlyFireEnabled: true"));
    }

    @Test
    void eachSectionSurvivesARestartAndAMapSwitch() throws Exception {
        TestServer s = new TestServer(folder);
        // On world1, Alice sets the switch point (slot 15) and the start point (slot 44) at 10,
        // 70, 10, and answers 2 to the death limit prompt (slot 38). She then creates Team1, sets
        // hard difficulty and a radius-5 KOTH zone, and starts the game.
        s.run("join Alice", "op Alice", "Alice: /fk map clone world", "Alice: /fk map switch world1",
                "tp Alice 10 70 10 world1", "Alice: /fk settings", "click Alice 15", "click Alice 44", "click Alice 38",
                "Alice: 2", "close Alice", "Alice: /fk team", "click Alice 40", "close Alice", "Alice: /difficulty hard",
                "Alice: /fk koth", "click Alice 10", "click Alice 12", "Alice: 5", "Alice: /fk start");
        // substring(12) drops the 12-character "[spawn] PIG " prefix, leaving the id the kill
        // command needs.
        String pig = TestServer.grep(s.run("spawn PIG 3 64 3 world1"), "[spawn] PIG ").get(0).substring(12);
        // This gives one animal kill and one death, and Alice quits at 20, 70, 20.
        s.run("kill Alice " + pig, "hurt Alice VOID 100", "tp Alice 20 70 20 world1", "quit Alice");

        s = s.restart();
        String[] saved = {"15: BEACON x1 name=Map switch point lore=world1 @ 10, 70, 10",
            "44: ENDER_PORTAL_FRAME x1 name=Game start point lore=world1 @ 10, 70, 10", "Death limit lore=Value: 2",
            "name=Team1", "Currently: Enabled", "Center: 10, 70, 10 | Radius: 5 blocks"};
        String[] views = {"Alice: /fk settings", "inv Alice", "Alice: /fk team", "inv Alice", "Alice: /fk koth", "inv Alice", "close Alice"};
        List<String> out = s.run(25, "join Alice", "op Alice", "look Alice", "worlds", "Alice: /fk stats", "inv Alice", "close Alice");
        // She rejoins where she quit; the day and the hard difficulty are kept, and her stats show
        // one death and one animal killed.
        TestServer.expect(out, "[look Alice] at world1 20.0 70.0 20.0 yaw 0.0, mode SURVIVAL", "[Alice actionbar] Day: 1",
                "[worlds] world1 NORMAL difficulty=HARD", "Deaths: 1 | Ores mined: 0 | Animals killed: 1");
        TestServer.expect(s.run(views), saved);
        // With a limit of 2, this second death puts her out of the game.
        TestServer.expect(s.run("hurt Alice VOID 100"), "Alice has used all 2 deaths and is out of the game.");

        // Another map has its own profile; coming back brings the first one back.
        out = s.run("Alice: /fk stop", "Alice: /fk map switch world", "Alice: /fk settings", "inv Alice",
                "Alice: /fk koth", "inv Alice", "close Alice");
        // world has its own profile, where none of these values are set.
        TestServer.expect(out, "Map switch point lore=Not set", "Death limit lore=Value: NULL", "No zone set");
        s.run("Alice: /fk map switch world1");
        // Switching back restores every value from the world1 profile.
        TestServer.expect(s.run(views), saved);
        s.stop();
    }
}
