/*
 * Bukkit plugin entry point: onEnable sets up shared static state, namely the config file, the
 * database manager and the online-time manager, then registers listeners, the or-next command and,
 * when PlaceholderAPI is present, a placeholder expansion. Order matters: the config must be
 * loaded before DatabaseManager.init reads database.type, and the database must be ready before
 * OnlineTimeManager is built and already-online players are logged in. onDisable logs out online
 * players, closes the pool and stops the update task.
 */
package cc.prisarex.onlinereward;

import cc.prisarex.onlinereward.commands.TimeCommand;
import cc.prisarex.onlinereward.listeners.InvListener;
import cc.prisarex.onlinereward.listeners.PlayerJQListener;
import cc.prisarex.onlinereward.placeholders.PAPIExpansion;

import java.io.File;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class MainClass extends JavaPlugin {

    // bStats plugin id
    private static final int BSTATS_PLUGIN_ID = 0;

    public static DatabaseManager databaseManager;
    public static OnlineTimeManager timeManager;
    public static boolean hasOnlineReward = false;
    public static File configFile = new File("./plugins/OnlineReward-NEXT/config.yml");
    public static YamlConfiguration config;
    public static Plugin plugin;

    @Override
    public void onEnable() {
        plugin = this;
        // hasOnlineReward becomes true only when a plugin named OnlineReward is both loaded and
        // enabled; otherwise it stays false.
        if (Bukkit.getPluginManager().getPlugin("OnlineReward") != null && Bukkit.getPluginManager().getPlugin("OnlineReward").isEnabled()) {
            Util.log("检测到OnlineReward插件，数据更新时会自动从OnlineReward导入");
            hasOnlineReward = true;
        }

        if (!configFile.exists()) {
            // Copies the bundled config.yml only when the file is absent, so an existing
            // configuration is not replaced even though the replace flag is true.
            saveResource("config.yml", true);
        }

        // Metrics is created 60 ticks later on an async thread, about three seconds at the normal
        // 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                new Metrics(plugin, BSTATS_PLUGIN_ID);
            }
        }.runTaskLaterAsynchronously(this, 60);

        // DatabaseManager.init checks database.type on this object, so it must be loaded before
        // init is called below.
        config = YamlConfiguration.loadConfiguration(configFile);

        databaseManager = new DatabaseManager(this);
        databaseManager.init();

        timeManager = new OnlineTimeManager(databaseManager, this);

        // Players already online when the plugin enables get no join event, so each is passed to
        // playerLogin here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            timeManager.playerLogin(player.getName());
        }

        getServer().getPluginManager().registerEvents(new PlayerJQListener(timeManager), this);
        getServer().getPluginManager().registerEvents(new InvListener(), this);

        TimeCommand timeCommand = new TimeCommand();
        getCommand("or-next").setExecutor(timeCommand);
        getCommand("or-next").setTabCompleter(timeCommand);

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PAPIExpansion(timeManager).register();
        }

        Util.log("插件已加载，欢迎使用，建议/反馈联系QQ：10000000");
        Util.log("当前版本：v" + getDescription().getVersion());
    }

    @Override
    public void onDisable() {
        // Online players are logged out before the pool is closed, so any database work those
        // calls do still has open connections.
        for (Player player : Bukkit.getOnlinePlayers()) {
            timeManager.playerLogout(player.getName());
        }

        if (databaseManager != null) {
            databaseManager.close();
            getLogger().info("正在关闭数据库连接");
        }

        // timeManager is used without a null check, so onEnable must have set it.
        timeManager.stopUpdateTask();

        Util.log("插件已卸载，感谢使用，建议/反馈联系QQ：10000000");
    }
}
