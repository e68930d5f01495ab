// Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    final String name;
    final String version;
    final String main;
    final List<String> dependencies = new ArrayList<>();
    final Set<String> commands;
    /** The jar or class folder that holds the plug-in. */
    public final URL base;

    public PluginDescriptionFile(YamlConfiguration yaml, URL base) {
        // A missing name, version or main gives null here, where Bukkit rejects the plugin.yml.
        this.name = yaml.getString("name");
        this.version = yaml.getString("version");
        this.main = yaml.getString("main");
        this.dependencies.addAll(yaml.getStringList("depend"));
        this.dependencies.addAll(yaml.getStringList("softdepend"));
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        this.commands = section == null ? Set.of() : section.getKeys(false);
        this.base = base;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
