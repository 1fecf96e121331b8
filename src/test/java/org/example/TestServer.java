package org.example;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.craftbukkit.v1_8_R3.CraftServer;

/**
 * The stand-in server in this process, with the plugin from target/classes: console lines go in,
 * the lines players and the console would see come out.
 */
public class TestServer {
    public final File folder;
    public final CraftServer server;
    private final List<String> output = new ArrayList<>();
    private int mark;

    public TestServer(File folder) throws Exception {
        this.folder = folder;
        // Every line any player or the console would see is appended here, in order.
        server = new CraftServer(folder, line -> output.add(line));
        // The plugin is loaded from target/classes, so the main code must be built before these
        // tests run.
        server.loadPlugin(getClass().getClassLoader(), new FileInputStream("target/classes/plugin.yml"));
        server.enablePlugins();
    }

    /** Runs each line on a tick of its own, then lets the given extra ticks pass. */
    public List<String> run(int extraTicks, String... lines) {
        // Everything after this mark is what this call returns.
        mark = output.size();
        server.queue(lines);
        // Stops early if the server stops with lines still queued.
        while (server.hasQueuedLines() && !server.isStopped()) {
            server.tick();
        }
        for (int i = 0; i < extraTicks; i++) {
            server.tick();
        }
        return since();
    }

    public List<String> run(String... lines) {
        // One extra tick by default.
        return run(1, lines);
    }

    public List<String> since() {
        // A copy, so later output does not change what a test already holds.
        return new ArrayList<>(output.subList(mark, output.size()));
    }

    public List<String> all() {
        // The live list, not a copy: it keeps growing as the server runs.
        return output;
    }

    /** The output lines that contain the text. */
    public static List<String> grep(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).collect(Collectors.toList());
    }

    public static boolean has(List<String> lines, String text) {
        return !grep(lines, text).isEmpty();
    }

    /** Fails unless each text stands in some output line. */
    public static void expect(List<String> lines, String... texts) {
        for (String text : texts) {
            org.junit.jupiter.api.Assertions.assertTrue(has(lines, text), text + " in:\n" + String.join("\n", lines));
        }
    }

    public void stop() {
        server.shutdown();
    }

    /** Stops this server and starts a new one in the same folder, as a restart does. */
    public TestServer restart() throws Exception {
        stop();
        // The same folder, so saved data carries over. The old server is shut down first.
        return new TestServer(folder);
    }
}
