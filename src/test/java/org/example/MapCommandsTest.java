/*
 * Exercises the /fk map commands against files in a temp folder. Each test starts from a server
 * where Alice is op and has cloned world to world1. The tests then drive votes, the map list,
 * switches, the vote timer, and clone, load, unload and delete. They check chat, teleports, loaded
 * worlds, maps.yml and the profile files on disk. Refusals for non-ops, bad arguments and a
 * running game are checked near the end.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 to 13: /fk map vote, list, switch, timer and the map files; then their refusals. */
class MapCommandsTest {
    @TempDir
    File folder;
    /**
     * A new server is built before each test and stopped after it.
     */
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        s = new TestServer(folder);
        // maps.yml starts as world, map2; world1 is a clone of world, so two maps can be loaded.
        TestServer.expect(s.run("join Alice", "join Bob", "op Alice", "Alice: /fk map clone world"), "world -> world1 :");
    }

    @AfterEach
    void stop() {
        s.stop();
    }


    /**
     * Reads a file under the test folder as UTF-8 text, so tests can check what the plugin wrote.
     */
    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), "UTF-8");
    }

    @Test
    void voteCountsCancelsForcesAndAutoStarts() {
        // Bob is refused, then Alice starts the vote, which opens the menu for Bob. His click on
        // slot 12 votes for world1.
        List<String> out = s.run("Bob: /fk map", "Alice: /fk map", "click Bob 12", "inv Bob", "close Bob");
        TestServer.expect(out, "[Bob] [FK] You do not have the required permissions.", "[Bob opens] [FK] Map Vote",
                "[Bob] [FK] You voted for world1.", "12: PAPER x1 name=world1 lore=Votes: 1 | You voted for this map.");
        assertEquals(2, TestServer.grep(out, "[Bob opens] [FK] Map Vote").size(), "closing reopens the vote");
        // Slot 47 is the cancel button: the menu closes for Bob, and with the vote over his /fk
        // map is refused again.
        TestServer.expect(s.run("click Alice 47", "Bob: /fk map"), "[Bob] [FK] Map vote cancelled by Alice.",
                "[Bob closes] [FK] Map Vote", "[Bob] [FK] You do not have the required permissions.");

        // Slot 48 forces the vote. Bob's press is refused; Alice's picks world1, which holds Bob's
        // vote, and moves Bob there.
        out = s.run("Alice: /fk map", "click Bob 12", "click Bob 48", "click Alice 48", "look Bob");
        TestServer.expect(out, "[Bob] [FK] Only operators can force start", "[Bob] [FK] Map selected: world1.", "[look Bob] at world1 ");

        // Auto-start plays a clone of the winner, from the start point its profile copied.
        s.run("tp Alice 10 70 10 world1", "Alice: /fk settings", "click Alice 44", "close Alice");
        // The timer is set to 10 and slot 50 turns on auto-start. A warning comes at 5 seconds,
        // never at 10, and then the winner is cloned to world2 and the game starts there.
        out = s.run(220, "Alice: /fk map timer 10", "Alice: /fk map", "click Alice 50", "click Bob 12");
        TestServer.expect(out, "[Alice] [FK] Auto-start on map switch: enabled.", "[Bob] [FK] Map vote ends in 5 seconds.",
                "[Bob] [FK] Cloning map world1 -> world2...", "[Bob] [FK] You were teleported to map world2.",
                "[Bob] [FK] The game has started.");
        // The start point 10, 70, 10 lands at the block center, 10.5 and 10.5.
        TestServer.expect(s.run("look Bob"), "[look Bob] at world2 10.5 70.0 10.5");
        assertFalse(TestServer.has(out, "Map vote ends in 10"));
    }

    @Test
    void mapListShowsMapsAndAnOpsClickSwitches() {
        List<String> out = s.run("Bob: /fk map list", "inv Bob", "click Bob 12", "look Bob", "close Bob",
                "Alice: /fk map list", "click Alice 12", "look Alice");
        // map2 is listed but not loadable. Bob's click switches nothing, leaving him in world,
        // while Alice's click switches the map and teleports her.
        TestServer.expect(out, "[Bob opens] [FK] Map List", "11: PAPER x1 name=map2 lore=Active map: default | Loadable: No",
                "12: PAPER x1 name=world1 lore=Active map: default | Loadable: Yes",
                "[look Bob] at world ", "[Alice] [FK] Switched to map world1 and teleported Alice.", "[look Alice] at world1 ");
    }

    @Test
    void switchLoadsTheMapSwitchesProfileAndTeleports() throws Exception {
        // Naming Bob moves only Bob; the world1 Nether and End are loaded with it.
        List<String> out = s.run("Alice: /fk map switch world1 Bob", "worlds", "look Bob", "look Alice");
        TestServer.expect(out, "[Alice] [FK] Switched to map world1 and teleported Bob.", "[Bob] [FK] You were teleported to map world1.",
                "[worlds] world1_nether NETHER", "[worlds] world1_the_end THE_END", "[look Bob] at world1 1.0 65.0 1.0",
                "[look Alice] at world ");
        // The chosen profile is written to active-profile.yml.
        assertTrue(read("plugins/Tr0NFK/active-profile.yml").contains("activeMapProfile: world1"));
        // A switch point set in the world1 profile is where the next switch to world1 lands.
        s.run("tp Alice 10 70 10 world1", "Alice: /fk settings", "click Alice 15", "close Alice", "Alice: /fk map switch world all");
        // Every player lands on the switch point stored in the world1 profile, block-centered at
        // 10.5.
        out = s.run("Alice: /fk map switch world1 all", "look Alice", "look Bob");
        TestServer.expect(out, "Switched to map world1 and teleported 2 players.", "[look Alice] at world1 10.5 70.0 10.5",
                "[look Bob] at world1 10.5 70.0 10.5");
    }

    @Test
    void timerIsClampedAndWrittenToMapsYml() throws Exception {
        // 2 seconds is raised to the 5-second minimum.
        TestServer.expect(s.run("Alice: /fk map timer 2"), "[Alice] [FK] Map vote timer set to 5 seconds.");
        assertTrue(read("plugins/Tr0NFK/maps.yml").contains("voteTimerSeconds: 5"));
        // 1000 is cut to the 600-second maximum, and the next vote uses it.
        TestServer.expect(s.run("Alice: /fk map timer 1000", "Alice: /fk map"), "[Alice] [FK] Map vote timer set to 600 seconds.",
                "[Bob] [FK] Map vote started for 600 seconds.");
        assertTrue(read("plugins/Tr0NFK/maps.yml").contains("voteTimerSeconds: 600"));
    }

    @Test
    void cloneLoadUnloadAndDeleteChangeFoldersAndFiles() throws Exception {
        // The clone made in setup copied the overworld, Nether and End folders, each with its
        // level.dat.
        for (String dir : new String[] {"world1", "world1_nether", "world1_the_end"}) {
            assertTrue(new File(folder, dir + "/level.dat").exists(), dir);
        }
        assertTrue(read("plugins/Tr0NFK/maps.yml").contains("- world1"));
        // A profile of the source is copied with its world name rewritten.
        s.run("Alice: /fk map switch world1", "Alice: /fk settings", "click Alice 15", "close Alice");
        // Cloning world1 also copies its profile, which exists because of the settings click
        // above. The arena world is then loaded, listed, unloaded and listed again.
        List<String> out = s.run("Alice: /fk map clone world1 arena", "Alice: /fk map load arena", "Alice: /fk map load list",
                "Alice: /fk map unload arena", "Alice: /fk map load list");
        TestServer.expect(out, "[Alice]   ✔ map-profiles/arena.yml copied and adapted", "[Alice]   ✔ end folder arena_the_end/ copied",
                "[Alice] [FK] World \"arena\" loaded successfully.", "[Alice]   - arena | players: 0 | env: NORMAL",
                "[Alice] [FK] World \"arena\" unloaded successfully.");
        // A single listing line shows arena was listed only while loaded.
        assertEquals(1, TestServer.grep(out, "- arena |").size());
        assertTrue(read("plugins/Tr0NFK/map-profiles/arena.yml").contains("world: arena"));
        assertTrue(read("plugins/Tr0NFK/maps.yml").contains("- arena"));

        out = s.run(70, "Alice: /fk map delete arena");
        TestServer.expect(out, "[Alice] [FK] Map \"arena\" deleted:", "[Alice]   ✔ map-profiles/arena.yml deleted",
                "[Alice]   ✔ folder arena_nether/ deleted");
        assertFalse(new File(folder, "arena").exists() || new File(folder, "arena_the_end").exists()
                || new File(folder, "plugins/Tr0NFK/map-profiles/arena.yml").exists());
        assertFalse(read("plugins/Tr0NFK/maps.yml").contains("arena"));

        // A name typed in another case clones the listed map; the default world is never deleted.
        out = s.run(70, "Alice: /fk map clone WORLD1 copy", "Alice: /fk map delete world");
        // The default world cannot be unloaded, so the delete stops before removing anything.
        TestServer.expect(out, "[Alice] [FK] World \"world\" could not be unloaded, map not deleted.");
        assertTrue(new File(folder, "copy/level.dat").exists() && new File(folder, "world/level.dat").exists());
        // The trailing newline matches the world entry itself rather than the start of world1.
        assertTrue(read("plugins/Tr0NFK/maps.yml").contains("- world\n"));
    }

    @Test
    void mapCommandsRefuseNonOpsBadInputAndARunningGame() {
        // This empty folder has no level.dat and serves the load check below.
        new File(folder, "junk").mkdirs();
        List<String> out = s.run("Bob: /fk map switch world1", "Bob: /fk map timer 30", "Bob: /fk map clone world",
                "Bob: /fk map load world1", "Bob: /fk map unload world1", "Bob: /fk map delete world1");
        // Each of the six map subcommands is refused for Bob.
        assertEquals(6, TestServer.grep(out, "[Bob] [FK] You do not have the required permissions.").size());
        out = s.run("Alice: /fk map switch nope", "Alice: /fk map switch map2", "Alice: /fk map switch world1 Carl",
                "Alice: /fk map switch world1 a b", "Alice: /fk map timer x", "Alice: /fk map clone nope",
                "Alice: /fk map clone world world1", "Alice: /fk map load", "Alice: /fk map load nope",
                "Alice: /fk map load junk", "Alice: /fk map load world", "Alice: /fk map unload nope",
                "Alice: /fk map unload world", "Alice: /fk map delete nope");
        // One reply is expected for each bad command.
        TestServer.expect(out, "Unknown map: nope.", "Failed to load map: map2.", "Player not found: Carl",
                "Usage: /fk map switch <map> [player|all]", "Usage: /fk map timer <seconds>",
                "Source map \"nope\" not found in maps.yml.", "A map named \"world1\" already exists in maps.yml.",
                "Usage: /fk map load <map> | /fk map load list", "No world folder found for \"nope\".",
                "\"junk\" does not appear to be a valid world (missing level.dat).", "World \"world\" is already loaded.",
                "World \"nope\" is not loaded.", "Cannot unload the default world.", "Map \"nope\" not found in maps.yml.");
        assertFalse(TestServer.has(out, "Switched to map") || TestServer.has(out, "successfully"));

        // A running game blocks both the vote and the switch. After the stop, deleting map2 and
        // world1 leaves only world, so the vote is refused for want of two maps.
        out = s.run("Alice: /fk start", "Alice: /fk map", "Alice: /fk map switch world1", "Alice: /fk stop",
                "Alice: /fk map delete map2", "Alice: /fk map delete world1", "Alice: /fk map");
        TestServer.expect(out, "You cannot start a map vote while a game is running.", "You cannot switch maps while a game is running.",
                "At least 2 valid maps are required in plugins/Tr0NFK/maps.yml.");
    }

    @Test
    void autoStartedGameStartsOnTheVotedMap() {
        // Alice starts a vote and turns on auto-start, Bob votes for world1 and Alice forces the
        // end. The game then starts on a clone named world2.
        s.run("Alice: /fk map", "click Alice 50", "click Bob 12", "click Alice 48");
        TestServer.expect(s.run("look Bob"), "[look Bob] at world2 ");
    }

    @Test
    void aVoteThatEndsWithoutASwitchLeavesNoMenuOpen() {
        // The game is started while the vote is open, so the forced end cancels the vote instead
        // of switching maps.
        List<String> out = s.run("Alice: /fk map", "Alice: /fk start", "wait 2", "click Alice 48", "wait 2", "inv Bob");
        TestServer.expect(out, "[Bob] [FK] Map vote cancelled: a game is already running.");
        // Afterwards, Bob's open inventory must not be the vote menu.
        assertFalse(TestServer.has(out, "[inv Bob] [FK] Map Vote"), String.join("\n", out));
    }
}
