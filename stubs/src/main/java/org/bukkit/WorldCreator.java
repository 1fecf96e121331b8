// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;

    public WorldCreator(String name) {
        // A null name is kept, where Bukkit throws IllegalArgumentException.
        this.name = name;
    }

    public String name() {
        return name;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
