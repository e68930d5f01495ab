// Stand-in for Bukkit's PluginManager: loads plug-ins from their jars or class folders through one
// class loader, enables each after those it depends or soft-depends on, and calls event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();

    public void loadPlugins(List<File> sources) throws Exception {
        List<PluginDescriptionFile> pending = new ArrayList<>();
        List<URL> urls = new ArrayList<>();
        for (File source : sources) {
            urls.add(source.toURI().toURL());
            URL base = source.isDirectory() ? source.toURI().toURL() : new URL("jar:" + source.toURI() + "!/");
            try (Reader reader = new InputStreamReader(new URL(base, "plugin.yml").openStream(), StandardCharsets.UTF_8)) {
                pending.add(new PluginDescriptionFile(YamlConfiguration.loadConfiguration(reader), base));
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        while (!pending.isEmpty()) {
            // Picks the first plug-in none of whose dependencies is still pending, and falls back
            // to the first pending on a cycle; a missing hard dependency is ignored, unlike
            // Bukkit, which skips such a plug-in.
            PluginDescriptionFile next = pending.stream()
                    .filter(d -> pending.stream().noneMatch(other -> d.dependencies.contains(other.name)))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(next.main).getDeclaredConstructor().newInstance();
            plugin.init(next);
            next.commands.forEach(name -> commands.put(name, new Command(name)));
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            setEnabled(plugin, true);
        }
    }

    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            setEnabled(plugins.get(i), false);
        }
    }

    private void setEnabled(JavaPlugin plugin, boolean enabled) {
        PluginDescriptionFile description = plugin.getDescription();
        Bukkit.getLogger().info((enabled ? "Enabling " : "Disabling ") + description.name + " v" + description.version);
        try {
            plugin.setEnabled(enabled);
        } catch (Throwable e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + description.name, e);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getDescription().name.equals(name)).findFirst().orElse(null);
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count and the plugin argument is ignored, while Bukkit also takes
        // non-public handlers and drops them when their plugin is disabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Object[]{listener, method});
            }
        }
    }

    /** Calls every handler whose parameter takes this event. */
    public void callEvent(Object event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (Exception e) {
                    Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }
}
