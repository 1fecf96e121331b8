/*
 * Checks that the plugin reports itself enabled, binds an executor to each of its eleven commands,
 * and keeps a settings change across a restart. The change is made through the settings menu on
 * the first server and read back from the same menu on the restarted one.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the plugin enables, binds its commands and restores what it saved. */
class EnableTest {
    @TempDir
    File folder;

    @Test
    void enablesBindsCommandsAndRestoresSavedState() throws Exception {
        TestServer first = new TestServer(folder);
        assertTrue(TestServer.has(first.all(), "[server] [FK] Plugin enabled!"));
        // The plugin under test is the first entry in the server's plugin list.
        JavaPlugin plugin = first.server.getPlugins().get(0);
        for (String name : new String[] {"fk", "heal", "feed", "tpall", "gmc", "gms", "gmsp", "gma", "nick", "skin", "fly"}) {
            PluginCommand command = plugin.getCommand(name);
            assertTrue(command != null && command.getExecutor() != null, name + " is bound");
        }
        // Clicking slot 32 toggles the night vision setting, which must be saved for the restarted
        // server to show it.
        first.run("join Alice", "op Alice", "Alice: /fk settings", "click Alice 32", "close Alice");

        TestServer second = first.restart();
        List<String> out = second.run("join Alice", "op Alice", "Alice: /fk settings", "inv Alice");
        // After the restart, slot 32 shows WOOL:5 with "Status: Enabled", so the toggle was
        // restored from saved data.
        assertTrue(TestServer.has(out, "32: WOOL:5 x1 name=Night vision lore=Status: Enabled"), String.join("\n", out));
        // The count uses only the second server's log, so the plugin was enabled once there.
        assertEquals(1, TestServer.grep(second.all(), "Plugin enabled!").size());
        second.stop();
    }
}
