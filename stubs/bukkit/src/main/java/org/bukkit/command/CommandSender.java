// Stand-in for Bukkit's CommandSender; as itself it is the console, which has every permission.
// It keeps what it was shown.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public class CommandSender {
    public final List<String> shown = new ArrayList<>();
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(String message) {
        show(message);
    }

    protected void show(String line) {
        shown.add(line);
        Bukkit.getServer().out(this == Bukkit.getConsoleSender() ? line : "[to " + name + "] " + line);
    }
}
