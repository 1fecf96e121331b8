/*
 * Checks that the settings menu changes gameplay: portal days and portal links into bases, the PvP
 * day, the pearl, potion, bucket and TNT-climb toggles, charged creepers and their TNT drop, how
 * fast hunger drops, a death limit, and night vision. server() writes two team bases with no
 * members into data.yml and joins Alice as operator and Bob. settings() turns a short list into
 * Alice's menu clicks and chat replies. Each test then probes the effect with server lines and
 * reads messages or the "look" dump.
 */
package org.example;

import static org.example.TestServer.grep;
import static org.example.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 28: the caps and toggles of /fk settings act on the game (issue 3). */
class GameplayCapTest {
    @TempDir
    File folder;

    /** Red's base lies around the Nether side of the spawn portal, Blue's at 100,64,100 in the overworld. */
    private TestServer server() throws Exception {
        File data = new File(folder, "plugins/Tr0NFK/data.yml");
        data.getParentFile().mkdirs();
        // Red's base is in world_nether around 0 64 0 and Blue's is in the overworld around 100 64
        // 100, each with radius 10.
        Files.write(data.toPath(), ("teams:\n  nextId: 3\n  entries:\n"
                + "    '1': {name: Red, color: RED, base: {radius: 10, world: world_nether, x: 0.0, y: 64.0, z: 0.0}}\n"
                + "    '2': {name: Blue, color: BLUE, base: {radius: 10, world: world, x: 100.0, y: 64.0, z: 100.0}}\n").getBytes());
        TestServer s = new TestServer(folder);
        s.run("join Alice", "op Alice", "join Bob");
        return s;
    }

    /** Alice clicks each settings slot (a value after a slot is typed in chat). */
    private static String[] settings(String... clicks) {
        // The menu opens first and closes last, so the array is two longer than the clicks;
        // settings("10", "=3") gives "Alice: /fk settings", "click Alice 10", "Alice: 3", "close
        // Alice".
        String[] lines = new String[clicks.length + 2];
        lines[0] = "Alice: /fk settings";
        for (int i = 0; i < clicks.length; i++) {
            // An entry of digits becomes a click; any other entry loses its first character, the
            // "=", and is typed in chat.
            lines[i + 1] = clicks[i].matches("\\d+") ? "click Alice " + clicks[i] : "Alice: " + clicks[i].substring(1);
        }
        lines[clicks.length + 1] = "close Alice";
        return lines;
    }

    @Test
    void portalCapsAssaultAndLinks() throws Exception {
        TestServer s = server();
        // Nether day 3, End day 4, Nether assault off, compass HUD on.
        s.run(settings("10", "=3", "11", "=4", "14", "30"));
        // Before their days, both portals refuse Alice and she stays in the overworld.
        TestServer.expect(s.run("portal Alice nether", "portal Alice end", "look Alice"),
                "[Alice] [FK] The Nether opens on day 3.", "[Alice] [FK] The End opens on day 4.", "[look Alice] at world ");
        // The spawn portal leads into Red's base; one further out does not.
        TestServer.expect(s.run("Alice: /fk setday 3", "portal Alice nether", "move Alice 160 64 160", "portal Alice nether", "look Alice"),
                "[Alice] [FK] Nether assault is disabled. This portal leads into an enemy base.", "[look Alice] at world_nether 20.0 64.0 20.0");
        // The HUD points at the Nether side of the last trip in, then of a trip out.
        TestServer.expect(s.run(25, "Alice: /fk start", "Alice: /fk setday 3", "move Alice 40 64 20"), "[Alice actionbar] Day: 3 | Portal: \u2192 20m");
        TestServer.expect(s.run(25, "portal Alice overworld", "move Alice 160 64 160", "portal Alice nether", "move Alice 44 64 20"),
                "[Alice actionbar] Day: 3 | Portal: \u2192 4m");
        TestServer.expect(s.run("Alice: /fk setday 4", "portal Alice end", "look Alice"), "[look Alice] at world_the_end");
        // A Nether day of -1 closes the Nether for the whole game, not just until a later day.
        s.run(settings("10", "=-1"));
        TestServer.expect(s.run("portal Alice overworld", "portal Alice nether"), "[Alice] [FK] The Nether is closed for this game.");
        s.stop();
    }

    @Test
    void pvpCapOpensOnItsDay() throws Exception {
        TestServer s = server();
        s.run(settings("12", "=2"));
        // Before day 2, the attack is refused and Bob keeps 20 health; from day 2, 5 damage leaves
        // 15.
        TestServer.expect(s.run("attack Alice Bob 5", "look Bob"), "[Alice] [FK] PvP opens on day 2.", "[look Bob] at world 0.5 64.0 0.5 yaw 0.0, mode ADVENTURE, health 20.0");
        TestServer.expect(s.run("Alice: /fk setday 2", "attack Alice Bob 5", "look Bob"), "health 15.0");
        s.stop();
    }

    @Test
    void pearlsAndPotionsFollowTheirToggles() throws Exception {
        TestServer s = server();
        s.run("give Alice ENDER_PEARL", "give Bob POTION:16385");
        // With default settings, the pearl and the potion are both used without a refusal.
        List<String> out = s.run("use Alice", "use Bob");
        assertFalse(has(out, "disabled"), String.join("\n", out));
        s.run(settings("23", "29"));
        TestServer.expect(s.run("use Alice", "use Bob"), "[Alice] [FK] Ender pearls are disabled.", "[Bob] [FK] Potions are disabled.");
        s.stop();
    }

    @Test
    void bucketAssaultAndTntClimb() throws Exception {
        TestServer s = server();
        // Slots 25 and 22 switch off bucket assault and TNT climb, as the two refusals below show.
        s.run(settings("25", "22"));
        // The bucket used in Blue's base stays full, so the refusal cancels the use, and TNT
        // placed on top of TNT is refused.
        TestServer.expect(s.run("give Alice WATER_BUCKET", "use Alice 100 63 100", "look Alice", "place Bob 5 64 5 TNT", "place Bob 5 65 5 TNT"),
                "[Alice] [FK] Bucket assault is disabled. You cannot empty a bucket in an enemy base.", "[look Alice] held WATER_BUCKET x1",
                "[Bob] [FK] TNT climb is disabled. You cannot stack TNT.");
        // Outside a base, and TNT beside TNT, stay allowed.
        List<String> out = s.run("use Alice 0 63 0", "place Bob 6 64 5 TNT", "look Alice");
        TestServer.expect(out, "[look Alice] held BUCKET x1");
        assertFalse(has(out, "disabled"));
        // The same two clicks switch both toggles back on, after which the bucket empties in the
        // enemy base and TNT may be stacked.
        s.run(settings("25", "22"));
        out = s.run("give Alice WATER_BUCKET", "hold Alice 1", "use Alice 100 63 100", "place Bob 5 65 5 TNT", "look Alice");
        TestServer.expect(out, "[look Alice] held BUCKET x1");
        assertFalse(has(out, "disabled"), String.join("\n", out));
        s.stop();
    }

    /** Spawns a creeper; returns its id, with " charged" when it is. */
    private static String creeper(TestServer s) {
        // The spawn line starts with "[spawn] CREEPER ", which is 16 characters, so the substring
        // is the id, followed by " charged" if the creeper is charged.
        return grep(s.run("spawn CREEPER 5 64 5"), "[spawn] CREEPER ").get(0).substring(16);
    }

    @Test
    void chargedCreepersSpawnAndDropTnt() throws Exception {
        TestServer s = server();
        assertTrue(creeper(s).matches("\\d+"));
        // After /fk creeper 100, the next spawned creeper is charged.
        s.run("Alice: /fk creeper 100");
        String charged = creeper(s);
        assertTrue(charged.endsWith(" charged"), charged);
        // Only the id, the part before the space, is passed to kill; the charged creeper drops
        // nothing until slot 24 is switched.
        TestServer.expect(s.run("kill Alice " + charged.split(" ")[0]), "drops: none");
        s.run(settings("24"));
        TestServer.expect(s.run("kill Alice " + creeper(s).split(" ")[0]), "drops: TNT x1");
        s.stop();
    }

    @Test
    void hungerRateScalesDropsOnly() throws Exception {
        TestServer s = server();
        TestServer.expect(s.run("hunger Alice 18", "look Alice"), "food 18,");
        s.run(settings("39", "=0"));
        // With a rate of 0, a drop from 18 to 10 is ignored, while a rise to 20 still applies.
        TestServer.expect(s.run("hunger Alice 10", "look Alice"), "food 18,");
        TestServer.expect(s.run("hunger Alice 20", "look Alice"), "food 20,");
        s.run(settings("39", "=0.5"));
        // With a rate of 0.5, a drop from 20 to 18 is halved to 1, giving 19.
        TestServer.expect(s.run("hunger Alice 18", "look Alice"), "food 19,");
        s.run(settings("39", "=2"));
        // With a rate of 2, a drop from 19 to 17 is doubled to 4, giving 15.
        TestServer.expect(s.run("hunger Alice 17", "look Alice"), "food 15,");
        s.stop();
    }

    @Test
    void deathLimitCountsSurvivesRestartAndMakesSpectator() throws Exception {
        TestServer s = server();
        s.run(settings("38", "=2"));
        // A death while no game runs does not count.
        s.run("hurt Alice VOID 30", "Alice: /fk start", "hurt Alice VOID 30");
        String saved = new String(Files.readAllBytes(new File(folder, "plugins/Tr0NFK/data.yml").toPath()));
        assertTrue(saved.matches("(?s).*deaths:\\s+used:\\s+\\S+: 1\\n.*"), saved);
        s = s.restart();
        List<String> out = s.run("join Alice", "hurt Alice VOID 30", "wait 2", "look Alice");
        // The count of 1 survives the restart, so one more death reaches the limit of 2 and turns
        // Alice into a spectator.
        TestServer.expect(out, "[Alice] [FK] Alice has used all 2 deaths and is out of the game.", "mode SPECTATOR");
        s.stop();
    }

    @Test
    void nightVisionOnJoinAndRespawn() throws Exception {
        TestServer s = server();
        s.run(settings("32"));
        List<String> out = s.run("hurt Alice VOID 30", "wait 2", "look Alice", "join Carol", "look Carol");
        // Two matches: Alice after her respawn and Carol on joining both get night vision.
        assertEquals(2, grep(out, "effects [NIGHT_VISION]").size(), String.join("\n", out));
        s.stop();
    }

    @Test
    void newGameStartsEveryoneAtZeroDeaths() throws Exception {
        TestServer s = server();
        s.run(settings("38", "=2"));
        // Bob reaches the limit of 2 deaths, but stopping and starting a new game resets every
        // count, so his next death leaves him in survival.
        s.run("Alice: /fk start", "hurt Bob VOID 30", "wait 2", "hurt Bob VOID 30", "wait 2", "Alice: /fk stop", "Alice: /fk start");
        List<String> out = s.run("hurt Bob VOID 30", "wait 2", "look Bob");
        TestServer.expect(out, "mode SURVIVAL");
        assertFalse(has(out, "out of the game"), String.join("\n", out));
        s.stop();
    }
}
