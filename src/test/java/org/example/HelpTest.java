/*
 * Checks the /fk help text on one TestServer. A plain player, an op and the console each send the
 * command; the console's has no name prefix. The replies are then counted and matched by their
 * "[name] " prefix.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: /fk help lists the commands; ops see the extra sections; the console is turned away. */
class HelpTest {
    @TempDir
    File folder;

    @Test
    void helpListsCommandsAndOpsSeeMore() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Alice", "join Bob", "op Alice");
        List<String> out = s.run("Bob: /fk help", "Alice: /fk help", "fk help");
        String all = String.join("\n", out);
        List<String> bob = TestServer.grep(out, "[Bob] ");
        // Bob's reply is exactly seven lines, a header plus the player commands, so adding or
        // removing a player command changes this count.
        assertEquals(7, bob.size(), all);
        assertEquals("[Bob] [FK] Available commands:", bob.get(0));
        assertTrue(bob.contains("[Bob] /fk scoreboard [on|off] - toggle cap scoreboard"), all);
        // The op reply is 43 lines long, counting the section headers checked below.
        assertEquals(43, TestServer.grep(out, "[Alice] ").size(), all);
        for (String section : new String[] {"Game", "Settings & Teams", "Map", "KOTH", "Items & Players", "Shortcuts"}) {
            assertTrue(out.contains("[Alice] --- " + section + " ---"), section);
        }
        assertTrue(out.contains("[Alice] /fly - toggle flight"), all);
        assertFalse(TestServer.has(bob, "---"), all);
        assertTrue(out.contains("[server] [FK] This command is only for players."), all);
        s.stop();
    }
}
