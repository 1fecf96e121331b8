/*
 * Uses the op team menus, and their chat prompts, to create, rename, colour, fill, move members
 * between, give a base to, randomize and delete teams. It also checks team chat and ":" global
 * chat. The second test walks through the refused cases. The first test reads the data file after
 * stopping, to check that the final teams and radius were saved.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: the team menus and their chat answers, team chat and ":" global chat. */
class TeamsTest {
    @TempDir
    File folder;


    @Test
    void opBuildsTeamsThroughMenusAndChat() throws Exception {
        TestServer s = new TestServer(folder);
        // Two teams are made: Reds gets Bob, and Team2 gets Carol. Bob is moved to Team2 and
        // removed again. Team2's base is set at 100 64 100 with radius 10, and Alice teleports
        // back to it. Finally Carol, Bob and Alice chat.
        List<String> out = s.run("join Alice", "join Bob", "join Carol", "op Alice", "Alice: /fk team",
                "click Alice 40", "click Alice 11", "Alice: Reds", "click Alice 13", "click Alice 28", "inv Alice",
                "click Alice 24", "click Alice 10", "click Alice 10", "click Alice 40", "click Alice 40",
                "click Alice 40", "click Alice 24", "click Alice 12", "click Alice 11", "click Alice 11",
                "click Alice 40", "click Alice 15", "click Alice 10", "click Alice 11", "click Alice 40",
                "move Alice 100 64 100", "click Alice 22", "Alice: 10", "move Alice 0 64 0", "click Alice 20",
                "look Alice", "Carol: hi team", "Bob: no team", "Alice: :hello all");
        // Bob has no team, so his line is plain chat; Alice's ":" line goes out as global chat
        // with her team name.
        TestServer.expect(out, "[Alice] [FK] Created Team1.", "[Alice] [FK] Team renamed to Reds.",
                "[Alice] [FK] Team color updated.", "13: WOOL:14 x1 name=Team color lore=Current: Red",
                "[Alice] [FK] Added Bob to Reds.", "[Alice] [FK] Added Carol to Team2.",
                "[Alice] [FK] Transferred Bob from Reds to Team2.", "[Alice] [FK] Removed Bob from Team2.",
                "[Alice] [FK] Base radius set to 10 blocks.", "[Alice] [FK] Teleported to Team2 base.",
                "[look Alice] at world 100.5 65.0 100.5", "[Carol] [Team] [Team2] Carol: hi team",
                "[Alice] <Bob> no team", "[Bob] [Global] [Reds] Alice: hello all");
        // Alice is not in Team2, so she does not receive Team2's chat.
        assertFalse(TestServer.has(out, "[Alice] [Team] [Team2]"));
        // Slot 42 randomizes the world's players into teams, and 31 then 11 confirm the deletion
        // of Reds.
        out = s.run("click Alice 40", "click Alice 42", "click Alice 10", "click Alice 31", "click Alice 11");
        TestServer.expect(out, "[Alice] [FK] Players from this world were randomized into teams.", "[Alice] [FK] Deleted Reds.");
        s.stop();
        // Read after stop so the file holds the final state: Team2 with radius 10 and no Reds.
        String saved = new String(Files.readAllBytes(new File(folder, "plugins/Tr0NFK/data.yml").toPath()));
        assertTrue(saved.contains("name: Team2") && saved.contains("radius: 10") && !saved.contains("Reds"), saved);
    }

    @Test
    void teamPromptsAndMenusRefuseWhatCannotBeDone() throws Exception {
        TestServer s = new TestServer(folder);
        // With no other players, randomizing fails, and a fresh team has no base to teleport to.
        // The radius prompt refuses "abc" and, when asked again, "0"; that second refusal ends the
        // prompt, so "plain" is chat. Deleting is cancelled, and after the deop a further menu
        // click is refused.
        List<String> out = s.run("join Alice", "op Alice", "Alice: /fk team", "click Alice 42", "click Alice 40",
                "click Alice 20", "click Alice 22", "Alice: abc", "click Alice 22", "Alice: 0", "Alice: plain",
                "click Alice 31", "click Alice 15", "deop Alice", "click Alice 11");
        TestServer.expect(out, "[Alice] [FK] No players in this world could be randomized.",
                "[Alice] [FK] This team has no base configured.", "[Alice] [FK] Please type a valid number.",
                "[Alice] [FK] Radius must be greater than 0.", "[Alice] <Alice> plain",
                "[Alice] [FK] Delete cancelled.", "[Alice] [FK] You do not have the required permissions.");
        s.stop();
    }
}
