// Stand-in for the Minecraft server that hosts Bukkit plug-ins: it loads the jars in plugins/,
// runs 20 ticks a second, fires join, quit and click events and reads console lines. It prints
// what a person on the server would see.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server implements BukkitScheduler {
    /** Every line printed, so tests can read what the console showed. */
    public final List<String> printed = new ArrayList<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final CommandSender console = new CommandSender("CONSOLE");
    private final PluginManager pluginManager = new PluginManager();
    private final List<BukkitTask> tasks = Collections.synchronizedList(new ArrayList<>());
    private long currentTick;
    private boolean running = true;

    public Server() {
        Bukkit.server = this;
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName();
                out("[" + record.getLevel() + "] " + ("Minecraft".equals(name) ? "" : "[" + name + "] ")
                        + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Starts the server in the working folder with the jars in plugins/, and reads the console. */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        server.pluginManager.loadPlugins(jars == null ? List.of() : Arrays.asList(jars));
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    server.out("Cannot run \"" + line + "\": " + e);
                }
            }
            server.tick(1);
            Thread.sleep(50);
        }
        System.exit(0);
    }

    public synchronized void out(String line) {
        printed.add(line);
        System.out.println(ChatColor.stripColor(line));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * A fresh copy on each call; Bukkit instead returns an unmodifiable view of the online
     * players.
     */
    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /** Runs one console line: join, quit, op, deop, as, click, tab, stop, or a console command. */
    public void console(String line) {
        String[] words = line.split(" ", 3);
        Player player = words.length > 1 ? players.get(words[1]) : null;
        if (player == null && List.of("quit", "op", "deop", "as", "click").contains(words[0])) {
            out("No player " + (words.length > 1 ? words[1] : "") + " is online");
            return;
        }
        switch (words[0]) {
            case "join" -> {
                players.put(words[1], new Player(words[1]));
                out(words[1] + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(players.get(words[1])));
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(words[1]);
                out(words[1] + " left the game");
            }
            case "op", "deop" -> {
                player.setOp(words[0].equals("op"));
                out(words[1] + (player.isOp() ? " is now" : " is no longer") + " a server operator");
            }
            case "as" -> player.chat("/" + words[2]);
            case "click" -> {
                if (player.getOpenInventory() == null) {
                    out(words[1] + " has no inventory open");
                    return;
                }
                out(words[1] + " clicks slot " + words[2]);
                InventoryClickEvent event = new InventoryClickEvent(player, Integer.parseInt(words[2]));
                pluginManager.callEvent(event);
                out("The click was " + (event.isCancelled() ? "cancelled" : "not cancelled"));
            }
            case "tab" -> out("Completions: " + tabComplete(line.substring(4)));
            case "stop" -> stop();
            default -> dispatchCommand(console, line);
        }
    }

    /** The console's completions for a command line; a trailing space starts a new argument. */
    public List<String> tabComplete(String line) {
        String[] words = line.split(" ", -1);
        Command command = pluginManager.getCommand(words[0]);
        if (words.length < 2 || command == null) {
            return List.of();
        }
        return command.tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Every dispatch prints an "issued server command" line, console ones included, and the tests
     * look for that line. In Bukkit that line is logged for commands a player types, not by
     * dispatchCommand itself.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        out(sender.getName() + " issued server command: /" + commandLine);
        String[] words = commandLine.split(" ");
        Command command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Disables the plug-ins, last enabled first, and ends the main loop. */
    public void stop() {
        out("Stopping the server");
        pluginManager.disablePlugins();
        running = false;
    }

    /** Advances the given number of ticks, running each task whose tick has come. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (BukkitTask task : new ArrayList<>(tasks)) {
                if (task.isDue(currentTick)) {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        Bukkit.getLogger().log(Level.WARNING, "A task threw an exception", e);
                    }
                }
            }
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    // The stand-in runs asynchronous tasks on the main thread too, at their tick.
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period);
    }
}
