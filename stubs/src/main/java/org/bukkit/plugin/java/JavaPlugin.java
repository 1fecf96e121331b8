// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** A plugin's main class; the server sets its name, folder and commands before enabling it. */
public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private boolean enabled;

    /** Called by the server's plugin loader. */
    public final void init(String pluginName, File folder, Map<String, PluginCommand> pluginCommands, Logger log) {
        name = pluginName;
        dataFolder = folder;
        commands = pluginCommands;
        logger = log;
    }

    @Override
    public String getName() { return name; }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public Server getServer() { return Bukkit.getServer(); }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public boolean isEnabled() { return enabled; }

    public final void setEnabled(boolean value) {
        if (value != enabled) {
            enabled = value;
            if (value) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public PluginCommand getCommand(String commandName) {
        return commands.get(commandName.toLowerCase());
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The enabled plugin whose classes share the given class's loader. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        for (Plugin plugin : ((org.bukkit.craftbukkit.v1_8_R3.CraftServer) Bukkit.getServer()).getPlugins()) {
            if (plugin.getClass().getClassLoader() == clazz.getClassLoader()) {
                return (JavaPlugin) plugin;
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plugin");
    }
}
