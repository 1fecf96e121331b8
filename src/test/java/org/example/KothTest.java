/*
 * Drives King of the Hill through its op menu and chat prompts. setUp enables it and sets a zone,
 * a capture time and a reward. The tests then start it by command or by day and watch capture
 * progress on the action bar. They also check the refusals, the settings kept after a restart, and
 * that prompt answers never reach chat.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: KOTH set up from its menu; a lone player in the zone wins the rewards. */
class KothTest {
    @TempDir
    File folder;

    /** Alice enables KOTH, sets zone, time and a reward from the menu; Bob and Alice start in the zone. */
    static TestServer setUp(File folder, String... more) throws Exception {
        TestServer s = new TestServer(folder);
        // Slot 10 enables KOTH, and slot 12 asks for a radius (5) around Alice's spot. Slot 32
        // asks for the capture time in seconds (2). Slot 14 opens the rewards chest, where a
        // shift-click on raw slot 81 moves her three diamonds in as one reward.
        s.run("join Alice", "op Alice", "join Bob", "give Alice DIAMOND 3",
                "Alice: /fk koth", "click Alice 10", "click Alice 12", "Alice: 5",
                "Alice: /fk koth", "click Alice 32", "Alice: 2",
                "Alice: /fk koth", "click Alice 14", "click Alice 81 shift", "close Alice");
        return s;
    }

    @Test
    void loneKingInZoneWinsRewards() throws Exception {
        TestServer s = setUp(folder);
        List<String> out = s.run(80, "Alice: /fk koth start");
        TestServer.expect(out, "[Alice] [FK] KOTH started manually!",
                "[Bob] [FK] King of the Hill has started! Stay in the zone for 2 seconds to win!",
                "[Bob] [FK] You entered the King of the Hill zone!");
        // With both players in the zone nobody is king, so no percentage is shown.
        assertFalse(TestServer.has(out, "%"), "two players in the zone: no king");
        out = s.run(80, "move Bob 40 64 40", "look Alice");
        // Once Bob leaves, Alice alone fills the 2-second capture in two steps, 50% then 100%. Her
        // inventory is still empty in the same run that announces her win.
        TestServer.expect(out, "[Bob] [FK] You left the King of the Hill zone!", "[Alice actionbar] 50% ",
                "[Alice actionbar] 100% ", "[Bob] [FK] Alice has won King of the Hill and received 1 reward(s)!",
                "[server] [FK] King of the Hill has ended!", "[look Alice] inventory empty");
        // The three diamonds show up on the next look.
        TestServer.expect(s.run("look Alice"), "[look Alice] inventory 0: DIAMOND x3");
        // Bob never became king, so he never saw any progress.
        assertFalse(TestServer.has(s.all(), "[Bob actionbar] 50%"));
        s.stop();
    }

    @Test
    void refusalsAndBadAnswers() throws Exception {
        TestServer s = new TestServer(folder);
        // Bob is refused twice, then Alice walks through each check in order. She starts before
        // enabling, stops while inactive, and starts with no zone. She answers a non-number, a
        // zero radius and then a radius of 4, and starts with no rewards. Last come bad answers
        // for reward count and capture time, and an end day of 4, below the start day of 5.
        List<String> out = s.run("join Alice", "op Alice", "join Bob", "Bob: /fk koth", "Bob: /fk koth start",
                "Alice: /fk koth start", "Alice: /fk koth stop", "Alice: /fk koth", "click Alice 10",
                "Alice: /fk koth start", "click Alice 12", "Alice: abc", "Alice: /fk koth start",
                "Alice: /fk koth", "click Alice 12", "Alice: 0", "Alice: /fk koth start",
                "Alice: /fk koth", "click Alice 12", "Alice: 4", "Alice: /fk koth start",
                "Alice: /fk koth", "click Alice 16", "Alice: 0", "Alice: /fk koth", "click Alice 32", "Alice: -1",
                "Alice: /fk koth", "click Alice 28", "Alice: 5", "Alice: /fk koth", "click Alice 30", "Alice: 4");
        assertTrue(TestServer.grep(out, "[Bob] [FK] You do not have the required permissions.").size() == 2);
        TestServer.expect(out, "[Alice] [FK] KOTH is not enabled!", "[Alice] [FK] KOTH is not active!",
                "[Alice] [FK] Invalid number!", "[Alice] [FK] Radius must be positive!",
                "[Alice] [FK] KOTH zone set! Center: 0, 64, 0 | Radius: 4 blocks",
                "[Alice] [FK] Reward count must be positive!", "[Alice] [FK] Capture time must be positive!",
                "[Alice] [FK] Start day set to 5", "[Alice] [FK] End day must be positive and >= start day!");
        // Three starts are tried before a zone exists: right after enabling, after the "abc"
        // answer and after the zero radius.
        assertTrue(TestServer.grep(out, "[Alice] [FK] KOTH zone is not set!").size() == 3, String.join("\n", out));
        TestServer.expect(out, "[Alice] [FK] No KOTH rewards configured!");
        // Each typed answer is taken by its prompt, so Bob sees none of them as chat.
        assertFalse(TestServer.has(out, "[Bob] <Alice>"), "prompt answers stay out of chat");
        // A click in her own inventory at a button's index (10) presses no button.
        TestServer.expect(s.run("give Alice STONE 704", "Alice: /fk koth", "click Alice 55", "inv Alice"),
                "10: WOOL:5 x1 name=Enable/Disable KOTH lore=Currently: Enabled");
        s.stop();
    }

    @Test
    void startsOnItsDayAndStops() throws Exception {
        TestServer s = setUp(folder);
        // Start and end day are both set to 3, so the menu names day 3 as the next KOTH day and
        // setting the day to 2 starts nothing.
        List<String> out = s.run("Alice: /fk koth", "click Alice 28", "Alice: 3", "Alice: /fk koth",
                "click Alice 30", "Alice: 3", "Alice: /fk koth", "inv Alice", "close Alice", "Alice: /fk setday 2");
        TestServer.expect(out, "28: WATCH x1 name=Start Day lore=Day: 3 | Next KOTH day: 3");
        assertFalse(TestServer.has(out, "has started"));
        // Setting day 3 starts KOTH by itself, so the manual start is refused as already active,
        // and stop then ends it.
        TestServer.expect(s.run("Alice: /fk setday 3", "Alice: /fk koth start", "Alice: /fk koth stop"),
                "[Bob] [FK] King of the Hill has started!", "[Alice] [FK] KOTH is already active!",
                "[Alice] [FK] KOTH stopped!", "[Bob] [FK] King of the Hill has ended!");
        // After the restart, the menu still shows the settings made in setUp.
        TestServer again = s.restart();
        out = again.run("join Alice", "op Alice", "Alice: /fk koth", "inv Alice");
        TestServer.expect(out, "10: WOOL:5 x1 name=Enable/Disable KOTH lore=Currently: Enabled",
                "12: GOLDEN_APPLE x1 name=Set KOTH Zone lore=Center: 0, 64, 0 | Radius: 5 blocks",
                "14: CHEST x1 name=KOTH Rewards lore=Items: 1", "32: WATCH x1 name=Capture Time lore=Seconds to capture: 2");
        again.stop();
    }

    @Test
    void promptAnswerStaysOutOfTeamChat() throws Exception {
        TestServer s = new TestServer(folder);
        // The team menu clicks put Alice in Team1, yet her answer to the zone prompt must not
        // appear as a [Team] message.
        List<String> out = s.run("join Alice", "op Alice", "Alice: /fk team", "click Alice 40", "click Alice 24",
                "click Alice 10", "close Alice", "Alice: /fk koth", "click Alice 12", "Alice: 4");
        TestServer.expect(out, "[Alice] [FK] Added Alice to Team1.", "[Alice] [FK] KOTH zone set!");
        assertFalse(TestServer.has(out, "[Team]"), String.join("\n", out));
        s.stop();
    }

    @Test
    void hudLeavesTheKingsBarAloneWhileNoGameRuns() throws Exception {
        TestServer s = setUp(folder);
        // With Bob gone, Alice is alone in the zone and becomes king.
        List<String> out = s.run(30, "quit Bob", "Alice: /fk koth start");
        // Alice is king until she wins; only after that may the HUD blank her bar.
        List<String> reign = out.subList(0, out.indexOf(TestServer.grep(out, "has won").get(0)));
        TestServer.expect(reign, "[Alice actionbar] 50% ");
        // The two-space bar is the HUD's blank bar, which must not overwrite the capture progress.
        assertFalse(TestServer.has(reign, "[Alice actionbar]  "), String.join("\n", out));
        s.stop();
    }
}
