/*
 * Drives the op settings menu. A click selects a setting, some settings then take the next chat
 * line as their value, and each accepted change is announced to every player as "Settings Update".
 * The first test checks the broadcasts and, after a restart, reads the saved values back from the
 * menu items. The second test feeds refused and out-of-range answers. The rest check the two
 * message toggles, the allowed-blocks editor, and returning from an editor.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: /fk settings and its chat answers; changes are broadcast and saved. */
class SettingsTest {
    @TempDir
    File folder;

    @Test
    void opChangesSettingsThatAreBroadcastAndSaved() throws Exception {
        TestServer s = new TestServer(folder);
        // Slot 10 takes "3" as the nether cap day, 20 toggles friendly fire, 39 takes "0.5" as the
        // hunger rate and 44 stores Alice's position as the start point. Slot 40 opens the
        // allowed-blocks editor (81 clicked there) and slot 41 opens the base inventory (82
        // clicked there); these record the stone and the diamonds.
        List<String> out = s.run("join Alice", "join Bob", "op Alice", "give Alice STONE 5", "give Alice DIAMOND 2",
                "Alice: /fk settings", "click Alice 10", "Alice: 3", "click Alice 20", "click Alice 39", "Alice: 0.5",
                "click Alice 44", "click Alice 40", "click Alice 81", "close Alice", "Alice: /fk settings",
                "click Alice 41", "click Alice 82", "close Alice");
        // Bob receives each message, which shows the changes are broadcast and not only told to
        // Alice.
        TestServer.expect(out, "[Bob] [FK] Settings Update: Nether cap activation day: 3",
                "[Bob] [FK] Settings Update: Friendly fire: enabled", "[Bob] [FK] Settings Update: Hunger rate: 0.5",
                "[Bob] [FK] Settings Update: Game start point set to your current location.");
        // After the restart every value below must come from the saved data file.
        s = s.restart();
        out = s.run("join Alice", "op Alice", "Alice: /fk settings", "inv Alice", "click Alice 41", "inv Alice");
        // Alice never moved, so the saved start point is her join spot, world @ 0, 64, 0. The
        // diamonds come back as two in slot 10 of the base inventory.
        TestServer.expect(out, "10: OBSIDIAN x1 name=Nether cap lore=Activates on day: 3",
                "20: WOOL:5 x1 name=Friendly fire lore=Status: Enabled", "39: PAPER x1 name=Hunger rate lore=Value: 0.5",
                "40: CHEST x1 name=Allowed blocks lore=1 blocks", "44: ENDER_PORTAL_FRAME x1 name=Game start point lore=world @ 0, 64, 0",
                "[inv Alice] 10: DIAMOND x2");
        s.stop();
    }

    @Test
    void badAnswersAreRefusedOrClampedAndEndThePrompt() throws Exception {
        TestServer s = new TestServer(folder);
        // Bob is not op and is refused. For Cave place Y (slot 37), "NULL" is refused and ends the
        // prompt, so "plain" goes out as normal chat. Death limit takes "null" as NULL, and "0" is
        // raised to 1. A hunger rate of -2 becomes 0.0, and a capture time of 0 becomes 1 second.
        // Cave Y keeps its value 50.
        List<String> out = s.run("join Alice", "join Bob", "op Alice", "Bob: /fk settings", "Alice: /fk settings",
                "click Alice 37", "Alice: NULL", "Alice: plain", "click Alice 38", "Alice: null", "click Alice 38",
                "Alice: 0", "click Alice 39", "Alice: -2", "click Alice 42", "Alice: 0",
                "inv Alice");
        TestServer.expect(out, "[Bob] [FK] You do not have the required permissions.",
                "[Alice] [FK] Please type a valid value.", "[Bob] <Alice> plain", "Settings Update: Death limit: NULL",
                "[Bob] [FK] Settings Update: Death limit: 1", "[Bob] [FK] Settings Update: Hunger rate: 0.0",
                "[Bob] [FK] Settings Update: Base capture time: 1 seconds", "37: PAPER x1 name=Cave place Y limit lore=Value: 50");
        // Exactly one refusal: "plain" was not taken as a second answer to the ended prompt.
        assertEquals(1, TestServer.grep(out, "[Alice] [FK] Please type a valid value.").size(), String.join("\n", out));
        s.stop();
    }

    @Test
    void messageTogglesAnnounceTheClickedItem() throws Exception {
        TestServer s = new TestServer(folder);
        // Slots 19 and 34 are toggles with no chat prompt. One click flips each one, and the
        // message names which item flipped.
        List<String> out = s.run("join Alice", "op Alice", "Alice: /fk settings", "click Alice 19", "click Alice 34");
        TestServer.expect(out, "[Alice] [FK] Settings Update: Base message: enabled",
                "[Alice] [FK] Settings Update: Chest room message: disabled");
        s.stop();
    }

    @Test
    void allowedBlocksChangeIsAnnounced() throws Exception {
        TestServer s = new TestServer(folder);
        // The single stone given to Alice is what the editor records, hence "1 blocks".
        List<String> out = s.run("join Alice", "op Alice", "give Alice STONE", "Alice: /fk settings", "click Alice 40",
                "click Alice 81", "close Alice");
        TestServer.expect(out, "[Alice] [FK] Settings Update: Allowed blocks: 1 blocks");
        s.stop();
    }

    @Test
    void backFromAnEditorShowsWhatItSaved() throws Exception {
        TestServer s = new TestServer(folder);
        // Clicking 49 after saving returns to the settings menu, whose item must already show the
        // saved count.
        List<String> out = s.run("join Alice", "op Alice", "give Alice STONE", "Alice: /fk settings", "click Alice 40",
                "click Alice 81", "click Alice 49", "inv Alice");
        TestServer.expect(out, "40: CHEST x1 name=Allowed blocks lore=1 blocks");
        s.stop();
    }
}
