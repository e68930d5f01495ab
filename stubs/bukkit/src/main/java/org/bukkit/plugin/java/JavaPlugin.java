// Stand-in for Bukkit's JavaPlugin: a plug-in's main class, with its data folder
// plugins/<name>, its config.yml there and the resources of its own jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private YamlConfiguration config;
    private boolean enabled;

    public void init(PluginDescriptionFile description) {
        this.description = description;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return new File("plugins", description.getName());
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Command getCommand(String name) {
        // Any plug-in's command is returned, whereas Bukkit gives null for a command of another
        // plug-in.
        return getServer().getPluginManager().getCommand(name);
    }

    /** Loaded from the data folder on first use. */
    public YamlConfiguration getConfig() {
        if (config == null) {
            // No defaults come from the jar's own config.yml, unlike Bukkit's getConfig.
            config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        }
        return config;
    }

    /** Copies a resource of the plug-in's own jar into its data folder. */
    public void saveResource(String path, boolean replace) {
        File target = new File(getDataFolder(), path);
        // An existing file is kept silently here, while Bukkit logs a warning.
        if (target.exists() && !replace) {
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(description.base, path).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalArgumentException("The resource " + path + " cannot be saved", e);
        }
    }
}
