/*
 * Checks the op commands for items and settings, all sent from chat. The creeper chance is clamped
 * and saved, and a held item is renamed and enchanted. /fk inv opens a live 54-slot view of
 * another player's inventory, with edits flowing both ways. Each test starts with Alice opped and
 * Bob plain; the last test checks the refusals.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7, 8 and 14: /fk creeper, /fk item rename|enchant, /fk inv, and their refusals. */
class OpToolsTest {
    @TempDir
    File folder;
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        s = new TestServer(folder);
        s.run("join Alice", "join Bob", "op Alice");
    }

    @AfterEach
    void stop() {
        s.stop();
    }

    /**
     * Runs the commands and joins their output into one string for substring checks.
     */
    String run(String... lines) {
        return String.join("\n", s.run(lines));
    }

    /**
     * Each text must occur somewhere in out; on failure, the message shows the whole output.
     */
    static void has(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), text + " in:\n" + out);
        }
    }

    @Test
    void creeperChanceClampedReportedSaved() throws Exception {
        // 150 is clamped to 100 and -5 to 0.
        has(run("Alice: /fk creeper 150", "Alice: /fk creeper -5", "Alice: /fk creeper 42"),
                "[Alice] [FK] Charged creeper spawn chance set to 100%.", "[Alice] [FK] Charged creeper spawn chance set to 0%.",
                "[Alice] [FK] Charged creeper spawn chance set to 42%.");
        // The last value, 42, is what data.yml holds.
        has(new String(Files.readAllBytes(new File(folder, "plugins/Tr0NFK/data.yml").toPath()), "UTF-8"),
                "chargedCreeperSpawnChance: 42");
    }

    @Test
    void itemRenamedAndEnchanted() {
        // "sharpness" is accepted and reported as DAMAGE_ALL, and level 7 is kept as given.
        has(run("give Alice DIAMOND_SWORD", "Alice: /fk item rename &cBig Sword", "Alice: /fk item enchant sharpness 7", "look Alice"),
                "[Alice] [FK] Item renamed.", "[Alice] [FK] Item enchanted with DAMAGE_ALL 7.",
                "held DIAMOND_SWORD x1 name=Big Sword enchants={DAMAGE_ALL=7}");
    }

    @Test
    void liveInventoryShownAndEditsWrittenBack() {
        // Bob's slots: 0 diamonds, 1..9 stone; slot 9 shows at view slot 18.
        String out = run("give Bob DIAMOND 5", "give Bob STONE 576", "Alice: /fk inv Bob", "inv Alice");
        // 576 stone is 9 stacks of 64, filling Bob's slots 1 to 9. Row 9 of the view holds grey
        // separator panes and slot 13 a paper label.
        has(out, "[Alice opens] [FK] Bob", "[FK] Bob (54 slots)", "0: DIAMOND x5", "18: STONE x64",
                "13: PAPER x1 name=Bob's Inventory", "9: STAINED_GLASS_PANE:7");
        // Taken out of the view: gone from Bob. Live: a change to Bob shows within 10 ticks.
        has(String.join("\n", s.run(10, "click Alice 0", "give Bob GOLD_INGOT")) + run("look Bob", "look Alice", "inv Alice"),
                "[look Alice] inventory 0: DIAMOND x5;", "[inv Alice] 0: GOLD_INGOT x1");
        assertFalse(run("look Bob").contains("DIAMOND"));
        // Moved from Alice's own hotbar (raw slot 81) into the view: Bob gets it.
        s.run(12, "click Alice 81");
        // After the move Bob holds both the gold and the diamonds, and Alice holds nothing.
        has(run("look Bob", "look Alice"), "[look Bob] inventory 0: GOLD_INGOT x1; 1: STONE x64", "DIAMOND x5", "[look Alice] inventory empty");
        // The separator rows are locked.
        has(run("click Alice 9", "inv Alice", "look Alice"), "[inv Alice] 9: STAINED_GLASS_PANE:7", "[look Alice] inventory empty");
        // What Bob got since the last refresh is kept when Alice then clicks in the view.
        s.run("give Bob APPLE", "click Alice 18");
        // The apple survives even though the view has not refreshed since it was given.
        has(run("look Bob"), "APPLE");
    }

    @Test
    void refusals() {
        // Each of the three denials becomes "#", so three in a row means all three commands were
        // refused.
        has(run("Bob: /fk creeper 10", "Bob: /fk item rename x", "Bob: /fk inv Alice").replace("[Bob] [FK] You do not have the required permissions.", "#"),
                "#\n#\n#");
        // A non-number and a missing value both give the usage line.
        has(run("Alice: /fk creeper abc", "Alice: /fk creeper"), "[Alice] [FK] Usage: /fk creeper <0-100>\n[Alice] [FK] Usage: /fk creeper <0-100>");
        has(run("Alice: /fk item rename x"), "[Alice] [FK] Hold an item in your hand first.");
        has(run("give Alice STICK", "Alice: /fk item rename", "Alice: /fk item enchant nope 1", "Alice: /fk item enchant sharpness x",
                "Alice: /fk item foo", "look Alice"),
                "Usage: /fk item rename <name>", "Unknown enchantment: nope", "Usage: /fk item enchant <enchant> <level>",
                "Usage: /fk item rename <name> | /fk item enchant <enchant> <level>", "held STICK x1\n");
        has(run("Alice: /fk inv Zed", "Alice: /fk inv Alice"), "[Alice] [FK] Player not found: Zed",
                "[Alice] [FK] You cannot view your own inventory this way.");
    }
}
