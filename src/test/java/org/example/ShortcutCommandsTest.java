/*
 * Each test starts with Alice (op) and Bob online and ends by stopping the server. The tests run
 * the shortcut commands and check both the chat replies and each player's state through "look"
 * lines. Output is checked with OpToolsTest's has on the joined text. The refusal test covers the
 * console, a non-op, an unknown player and wrong argument counts, and then checks that none of
 * them changed anything.
 */
package org.example;

import static org.example.OpToolsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 27 (issue 6): /heal, /feed, /tpall, /gmc /gms /gmsp /gma, /nick, /skin and their refusals. */
class ShortcutCommandsTest {
    @TempDir
    File folder;
    /**
     * Replaced with a new server before every test by start().
     */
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
     * Output is joined into one string so it can be searched and counted as a whole.
     */
    String run(String... lines) {
        return String.join("\n", s.run(lines));
    }

    /**
     * Splitting on the quoted text treats it literally, and the -1 limit keeps trailing empty
     * pieces. For example, "ab ab" split on "ab" gives "", " ", "", so the count is 3-1=2. Without
     * -1, the trailing empty piece is dropped and the count comes out as 1.
     */
    static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void healSelfNamedAndAll() {
        // /heal without a name heals only Alice: she goes from 15 back to 20, while Bob stays at
        // 20-7=13.
        has(run("hurt Alice FIRE 5", "hurt Bob FIRE 7", "Alice: /heal", "look Alice", "look Bob"),
                "[Alice] [FK] You have been healed.", "mode ADVENTURE, health 20.0", "mode ADVENTURE, health 13.0");
        has(run("Alice: /heal Bob", "look Bob"), "[Bob] [FK] You have been healed.", "[Alice] [FK] Healed Bob.", "health 20.0");
        // "all" heals both players, so each look must show full health.
        String out = run("hurt Alice FIRE 5", "hurt Bob FIRE 7", "Alice: /heal all", "look Alice", "look Bob");
        has(out, "[Alice] [FK] You have been healed.", "[Bob] [FK] You have been healed.");
        // Exactly two full-health lines, one for each look.
        assertEquals(2, count(out, "health 20.0"), out);
    }

    @Test
    void feedFillsFoodAndSaturation() {
        // Bob's food is set to 3, and /feed must restore both the food bar and saturation to 20.
        has(run("hunger Bob 3", "Alice: /feed Bob", "look Bob"),
                "[Bob] [FK] You have been fed.", "[Alice] [FK] Fed Bob.", "food 20, saturation 20.0");
    }

    @Test
    void tpallBringsEveryoneElse() {
        // Alice moves to 10 70 -5, and then every other online player, including the late joiner
        // Carol, must be at that exact spot.
        has(run("join Carol", "tp Alice 10 70 -5", "Alice: /tpall", "look Bob", "look Carol", "look Alice"),
                "[Bob] [FK] You have been teleported to Alice.", "[Carol] [FK] You have been teleported to Alice.",
                "[Alice] [FK] All players have been teleported to you.", "[look Bob] at world 10.0 70.0 -5.0",
                "[look Carol] at world 10.0 70.0 -5.0", "[look Alice] at world 10.0 70.0 -5.0");
    }

    @Test
    void gameModeShortcuts() {
        // Each pair is the command and the mode name used in the reply; look prints the mode in
        // upper case.
        String[][] modes = {{"gmc", "Creative"}, {"gms", "Survival"}, {"gmsp", "Spectator"}, {"gma", "Adventure"}};
        for (String[] m : modes) {
            has(run("Alice: /" + m[0], "look Alice"), "[Alice] [FK] Game mode set to " + m[1] + ".",
                    "mode " + m[1].toUpperCase() + ",");
        }
    }

    /**
     * The 30 extra ticks span more than one display refresh, and the further look after them
     * checks that the nickname still stands.
     */
    @Test
    void nickRenamesAndGivesBack() {
        // The team display refresh runs every second; the nickname must outlive it.
        has(String.join("\n", s.run(30, "Alice: /nick Zorro", "look Alice", "board Bob")) + run("look Alice"),
                "[Alice] [FK] Your name is now Zorro.", "display name Zorro, list name Zorro", "team fk_Alice prefix ''");
        // /nick with no name puts back the account name for both the display and list names.
        has(run("Alice: /nick", "look Alice"), "[Alice] [FK] Your name has been reset.", "display name Alice, list name Alice");
    }

    @Test
    void skinCopiesTheTargetsTextures() {
        // Bob's own skin is unchanged, so both players now report Bob's skin.
        has(run("Alice: /skin Bob", "look Alice", "look Bob"), "[Alice] [FK] You now have the skin of Bob.",
                "[look Alice] effects [], bed none, skin skin of Bob", "[look Bob] effects [], bed none, skin skin of Bob");
    }

    @Test
    void refusals() {
        // A line with no "Name:" prefix comes from the console, which gets the players-only
        // refusal; Bob, as a non-op, gets the permission refusal.
        String[] all = {"heal", "feed", "tpall", "gmc", "gms", "gmsp", "gma", "nick x", "skin Bob"};
        for (String c : all) {
            has(run(c, "Bob: /" + c), "[server] [FK] This command is only for players.",
                    "[Bob] [FK] You do not have the required permissions.");
        }
        String out = run("Alice: /heal Zed", "Alice: /feed Zed", "Alice: /skin Zed");
        // Each of the three commands that take a player reports Zed as not found.
        assertEquals(3, count(out, "[Alice] [FK] Player not found: Zed"), out);
        // Wrong argument counts print the usage: /tpall and /gmsp take no arguments, /nick takes
        // one name, and /skin needs one.
        has(run("Alice: /heal a b", "Alice: /feed a b", "Alice: /tpall x", "Alice: /gmsp x", "Alice: /nick a b", "Alice: /skin"),
                "Usage: /heal [player|all]", "Usage: /feed [player|all]", "Usage: /tpall", "Usage: /gmsp",
                "Usage: /nick <name>", "Usage: /skin <name>");
        // After all the refusals, both players are still at full health in adventure mode, and
        // names and skins are unchanged.
        out = run("look Alice", "look Bob");
        assertEquals(2, count(out, "mode ADVENTURE, health 20.0"), out);
        has(out, "display name Alice", "display name Bob", "skin skin of Alice");
    }
}
