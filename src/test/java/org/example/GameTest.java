/*
 * Checks /fk start, pause, resume and stop, starting either from saved YAML or from a fresh
 * server. On start, team members are sent to the start location and given the base loadout. While
 * paused they cannot move and are blinded, and stop puts them in adventure mode. ALICE and BOB are
 * the player ids that saved YAML uses for team membership, and saved() writes that YAML before the
 * server starts; DayTest shares both.
 */
package org.example;

import static org.example.TestServer.expect;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: /fk start, pause, resume and stop. */
class GameTest {
    static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7", BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    @TempDir
    File folder;

    /** Starts the server on a saved data.yml, as if an earlier run had written it. */
    static TestServer saved(File folder, String yaml) throws Exception {
        // The file sits in the plugin's data folder, where the server reads it on start.
        File data = new File(folder, "plugins/Tr0NFK/data.yml");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), yaml.getBytes("UTF-8"));
        return new TestServer(folder);
    }

    @Test
    void startPauseResumeStop() throws Exception {
        TestServer s = saved(folder, "settings: {baseLoadout: [{'==': org.bukkit.inventory.ItemStack, type: STONE_SWORD}]}\n"
                + "game: {startLocation: {world: world, x: 5, y: 70, z: 5}}\n"
                + "teams: {nextId: 2, entries: {'1': {name: Red, color: RED, base: {radius: 0}, members: [" + BOB + "]}}}\n");
        List<String> out = s.run(20, "join Alice", "op Alice", "join Bob", "give Bob DIRT 5",
                "Alice: /fk start", "look Bob", "look Alice");
        // Bob, a member of Red, is sent to the centre of the saved start block at 5.5 70.0 5.5,
        // and his inventory is replaced by the loadout, so the dirt is gone; Alice, who is on no
        // team, has an empty inventory.
        expect(out, "[Bob] [FK] The game has started.", "[Bob actionbar] Day: 1",
                "[look Bob] at world 5.5 70.0 5.5 yaw 0.0, mode SURVIVAL", "[look Bob] inventory 0: STONE_SWORD x1;",
                "[look Alice] inventory empty");
        out = s.run("Alice: /fk pause", "move Bob 30 64 30", "look Bob", "look Alice");
        // During the pause, Bob's move does not take effect and he is blinded; Alice, on no team,
        // is not affected.
        expect(out, "[Bob] [FK] The game is now paused.", "[look Bob] at world 5.5 70.0 5.5",
                "[look Bob] effects [BLINDNESS]", "[look Alice] effects []");
        out = s.run("Alice: /fk resume", "move Bob 30 64 30", "look Bob", "Alice: /fk stop", "look Bob");
        // After the resume the same move goes through and the blindness is gone; stop puts Bob in
        // adventure mode.
        expect(out, "[Bob] [FK] The game has resumed.", "[look Bob] effects []", "[look Bob] at world 30.0 64.0 30.0 yaw 0.0, mode SURVIVAL",
                "[Bob] [FK] The game has been stopped.", "mode ADVENTURE");
        s.stop();
    }

    @Test
    void wrongOrderAndNonOps() throws Exception {
        TestServer s = new TestServer(folder);
        List<String> out = s.run("join Alice", "op Alice", "join Bob", "Bob: /fk start", "Alice: /fk pause",
                "Alice: /fk resume", "Alice: /fk stop", "move Alice 9 64 9", "Alice: /fk start", "Alice: /fk start", "Alice: /fk resume",
                "Alice: /fk pause", "Alice: /fk pause", "Alice: /fk start", "look Bob");
        // A repeated start, a resume without a pause and a repeated pause are each refused, but
        // /fk start while paused resumes the game and removes the blindness. With no saved start
        // location, Bob goes to the centre of the block Alice stood on, 9.5 64.0 9.5.
        expect(out, "[Bob] [FK] You do not have the required permissions.", "[Alice] [FK] Start the game first with /fk start.",
                "[Alice] [FK] The game is already stopped.", "[Alice] [FK] The game is already running.",
                "[Alice] [FK] The game is not paused.", "[Alice] [FK] The game is already paused.",
                "[Alice] [FK] The game has resumed.", "[look Bob] at world 9.5 64.0 9.5", "[look Bob] effects []");
        s.stop();
    }
}
