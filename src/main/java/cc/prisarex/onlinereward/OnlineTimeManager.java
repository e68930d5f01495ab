/*
 * Keeps each online player's playtime up to date in the database and pays out daily, weekly and
 * monthly rewards. Time is flushed as whole elapsed seconds at login, at logout and once a minute
 * from an async timer that the constructor starts. The loginTimes map is shared between
 * main-thread logins and logouts and that timer. On the first flush for a player who has a
 * non-zero count in the OnlineReward plugin and is not yet marked active, that old count is
 * migrated once. When the timer sees the date change, each matching "gui.icons" entry runs its
 * commands for every stored player whose counter reaches the threshold, and then the counter is
 * reset.
 */
package cc.prisarex.onlinereward;

import com.blank038.onlinereward.api.OnlineRewardAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns the repeating timer, so stopUpdateTask must be called to end it. The timer otherwise keeps
 * flushing and checking dates.
 */
public class OnlineTimeManager {
    private final DatabaseManager databaseManager;
    /**
     * Maps a player name to the millisecond time of that player's last flush. An entry exists only
     * between login and logout. Logins and logouts on the main thread meet the async timer here.
     */
    private final Map<String, Long> loginTimes = new ConcurrentHashMap<>();
    /**
     * Set once by startUpdateTask during construction and read only by stopUpdateTask to cancel
     * the timer.
     */
    private BukkitTask updateTask;
    /**
     * The date at the previous timer run. It starts as the construction date, so no reset or
     * payout fires on the day the manager is created. Only the async timer reads or writes it
     * after that.
     */
    private LocalDate lastCheckDate;

    /**
     * The constructor starts the timer immediately, so flushes and date checks begin one minute
     * after construction.
     */
    public OnlineTimeManager(DatabaseManager databaseManager, JavaPlugin plugin) {
        this.databaseManager = databaseManager;
        this.lastCheckDate = LocalDate.now();
        startUpdateTask(plugin);
    }
    /**
     * The entry is stored before the flush, so the flush computes an elapsed time of about zero
     * and passes 0 seconds. Its purpose here is to create the database row and run the migration
     * check.
     */
    public void playerLogin(String playerName) {
        loginTimes.put(playerName, System.currentTimeMillis());
        updatePlayerTime(playerName);
    }
    /**
     * The flush must come before the removal. If the entry were removed first, getOrDefault would
     * return the current time, and the last partial minute of the session would be lost as 0
     * seconds.
     */
    public void playerLogout(String playerName) {
        updatePlayerTime(playerName);
        loginTimes.remove(playerName);
    }
    private void startUpdateTask(JavaPlugin plugin) {
        // 1200 ticks is 60 seconds at the normal 20 ticks per second. Running async keeps the
        // database work off the main thread. Players are flushed before checkDateReset, so payouts
        // see counters that include the latest minute.
        updateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (String playerName : loginTimes.keySet()) {
                updatePlayerTime(playerName);
            }
            checkDateReset();
        }, 1200L, 1200L);
    }
    /**
     * Passes to the database the whole seconds since this player's baseline and moves the baseline
     * forward by that amount. A name with no entry ends with 0 seconds, because the baseline falls
     * back to now and replace finds no mapping.
     */
    private void updatePlayerTime(String playerName) {
        long currentTime = System.currentTimeMillis();
        long loginTime = loginTimes.getOrDefault(playerName, currentTime);
        // Only whole seconds are passed on. For example, 61999 ms becomes 61, and the 999 ms stay
        // for the next flush.
        int seconds = (int) ((currentTime - loginTime) / 1000);
        // Moving the baseline forward means each call passes only the seconds since the previous
        // flush, not the session total. It moves only while the entry still holds the value read
        // above, so a concurrent flush does not count the same time twice and a flush racing a
        // logout does not re-add the entry; either way this call passes zero seconds.
        if (!loginTimes.replace(playerName, loginTime, loginTime + seconds * 1000L)) {
            seconds = 0;
        }
        // Called even when seconds is zero, so every login and flush reaches the database.
        databaseManager.updatePlayerTime(playerName, seconds);
        // Migration runs only when the OnlineReward plugin is present, reports a non-zero time for
        // this name, and the player is not yet active. Setting active afterwards makes it a
        // one-time step per player.
        if (MainClass.hasOnlineReward && OnlineRewardAPI.getInstance().getPlayerOnlineTime(playerName) != 0 && !databaseManager.getIsActive(playerName)) {
            int onlineTime = OnlineRewardAPI.getInstance().getPlayerOnlineTime(playerName);
            Util.log("检测OnlineReward插件存在玩家" + playerName + "的旧数据(" + onlineTime + ")，已迁移至重置版");
            databaseManager.updateOldTime(playerName, onlineTime);
            databaseManager.setIsActive(playerName, true);
        }
    }
    /**
     * Runs once a minute from the timer but acts only on the first run after the calendar date
     * differs from lastCheckDate. The daily, weekly and monthly branches are checked
     * independently, so one date change can trigger several of them.
     */
    private void checkDateReset() {
        LocalDate now = LocalDate.now();
        if (!now.isEqual(lastCheckDate)) {
            // Any change of day-of-month counts as a new day. Payouts run before resetDailyTime,
            // so they are judged on the totals of the day that just ended.
            if (now.getDayOfMonth() != lastCheckDate.getDayOfMonth()) {
                ConfigurationSection section = MainClass.config.getConfigurationSection("gui.icons");
                for (String key : section.getKeys(false)) {
                    // The three fixed GUI icons (info, back, other) are not reward entries. Of the
                    // rest, only entries whose time_type is "today" pay out here.
                    if (!key.equals("info") & !key.equals("back") & !key.equals("other") &&
                            MainClass.config.getString("gui.icons." + key + ".time_type").equals("today")) {
                        // time_amount is in minutes and the counters are in seconds, so for
                        // example 30 becomes 1800.
                        int timeAmount = MainClass.config.getInt("gui.icons." + key + ".time_amount") * 60;
                        List<String> commandList = MainClass.config.getStringList("gui.icons." + key + ".commands");
                        checkAllPlayerTodayReward(timeAmount, commandList);
                    }
                }
                // Cleared only after every daily entry has been paid, because the payout queries
                // read this column.
                databaseManager.resetDailyTime();
            }
            // The weekly payout fires on the first date change that lands on a Monday.
            if (now.getDayOfWeek() == DayOfWeek.MONDAY && now.getDayOfWeek() != lastCheckDate.getDayOfWeek()) {
                ConfigurationSection section = MainClass.config.getConfigurationSection("gui.icons");
                for (String key : section.getKeys(false)) {
                    if (!key.equals("info") & !key.equals("back") & !key.equals("other") &&
                            MainClass.config.getString("gui.icons." + key + ".time_type").equals("week")) {
                        int reward_time = MainClass.config.getInt("gui.icons." + key + ".time_amount") * 60;
                        List<String> commandList = MainClass.config.getStringList("gui.icons." + key + ".commands");
                        checkAllPlayerWeekReward(reward_time, commandList);
                    }
                }
                // Cleared after the weekly payouts, which read week_seconds.
                databaseManager.resetWeeklyTime();
            }
            // Fires when the new date is the 1st and the month differs from the previous check.
            // For example, going from the 31st to the 1st pays the month_seconds totals before
            // resetMonthlyTime clears them.
            if (now.getDayOfMonth() == 1 && now.getMonth() != lastCheckDate.getMonth()) {
                ConfigurationSection section = MainClass.config.getConfigurationSection("gui.icons");
                for (String key : section.getKeys(false)) {
                    if (!key.equals("info") & !key.equals("back") & !key.equals("other") &&
                            MainClass.config.getString("gui.icons." + key + ".time_type").equals("month")) {
                        int reward_time = MainClass.config.getInt("gui.icons." + key + ".time_amount") * 60;
                        List<String> commandList = MainClass.config.getStringList("gui.icons." + key + ".commands");
                        checkAllPlayerMonthReward(reward_time, commandList);
                    }
                }
                databaseManager.resetMonthlyTime();
            }
            // Updated only after all three branches have compared against the old date, so each
            // branch sees the same previous day.
            lastCheckDate = now;
        }
    }
    /**
     * Delegates to the database manager without touching the in-memory baselines, so unflushed
     * seconds are not included.
     */
    public Map<String, Integer> getPlayerTimes(String playerName) {
        return databaseManager.getPlayerTimes(playerName);
    }
    /**
     * Scans every row of onlinereward_data and runs the commands for each player whose value in
     * the given column is at least reward_time. Players do not need to be online; runCommands
     * decides per entry whether an offline player is skipped. For example, with reward_time 1800,
     * a row holding 2000 is rewarded and a row holding 1799 is not. An SQLException is printed and
     * stops the remaining rows.
     */
    public void checkAllPlayerReward(int reward_time, List<String> commandList, String column) {
        // The column is formatted into the SQL text because JDBC parameters can bind values but
        // not column names. The three wrappers below pass a fixed name.
        String sql = String.format("SELECT player_name, %s FROM onlinereward_data", column);
        try (Connection conn = DatabaseManager.dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                int playerTime = rs.getInt(column);
                String playerName = rs.getString("player_name");
                if (playerTime >= reward_time) {
                    // Reached from the async timer. runCommands moves the console, player and op
                    // command dispatches onto the main thread itself.
                    OnlineTimeManager.runCommands(commandList, playerName);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void checkAllPlayerTodayReward(int reward_time, List<String> commandList) {
        checkAllPlayerReward(reward_time, commandList, "today_seconds");
    }
    public void checkAllPlayerWeekReward(int reward_time, List<String> commandList) {
        checkAllPlayerReward(reward_time, commandList, "week_seconds");
    }
    public void checkAllPlayerMonthReward(int reward_time, List<String> commandList) {
        checkAllPlayerReward(reward_time, commandList, "month_seconds");
    }
    /**
     * Does nothing when no timer has been started.
     */
    public void stopUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel();
        }

    }
    /**
     * Interprets each configured string by its prefix. The first matching prefix wins, and strings
     * with no known prefix are ignored. Each substring length equals its prefix length, including
     * the trailing space, and "{player}" is replaced with the given name. An unknown sound name, a
     * non-numeric field or too few '-' separated fields throws, and that stops the remaining
     * entries.
     */
    public static void runCommands(List<String> commands, String playerName) {
        for (String command : commands) {
            // Makes the player send the text as their own chat message. It is skipped when the
            // player is not online.
            if (command.startsWith("[CHAT] ")) {
                if (Bukkit.getPlayer(playerName) != null && Bukkit.getPlayer(playerName).isOnline()) {
                    Bukkit.getPlayer(playerName).chat(command.substring(7)
                            .replace("{player}", playerName));
                }
            } else if (command.startsWith("[TELL] ")) {
                if (Bukkit.getPlayer(playerName) != null && Bukkit.getPlayer(playerName).isOnline()) {
                    Bukkit.getPlayer(playerName).sendMessage(Util.toColor(command.substring(7)
                            .replace("{player}", playerName)));
                }
            } else if (command.startsWith("[CONSOLE] ")) {
                // Console commands run even when the player is offline. runTask moves the dispatch
                // onto the main thread, because the caller may be the async timer.
                Bukkit.getScheduler().runTask(MainClass.plugin, () -> {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.substring(10)
                            .replace("{player}", playerName));
                });
            } else if (command.startsWith("[PLAYER] ")) {
                // The online check happens before scheduling, and the player is looked up again
                // inside the task when it runs.
                if (Bukkit.getPlayer(playerName) != null && Bukkit.getPlayer(playerName).isOnline()) {
                    Bukkit.getScheduler().runTask(MainClass.plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getPlayer(playerName), command.substring(9)
                                .replace("{player}", playerName));
                    });
                }
            } else if (command.startsWith("[OP] ")) {
                if (Bukkit.getPlayer(playerName) != null && Bukkit.getPlayer(playerName).isOnline()) {
                    // Op is granted and revoked inside one main-thread task, so the command runs
                    // between the two calls. It is revoked even when the command throws, and never
                    // from a player who was already an operator.
                    Bukkit.getScheduler().runTask(MainClass.plugin, () -> {
                        boolean wasOp = Bukkit.getPlayer(playerName).isOp();
                        Bukkit.getPlayer(playerName).setOp(true);
                        try {
                            Bukkit.dispatchCommand(Bukkit.getPlayer(playerName), command.substring(5)
                                    .replace("{player}", playerName));
                        } finally {
                            if (!wasOp) {
                                Bukkit.getPlayer(playerName).setOp(false);
                            }
                        }
                    });
                }
            } else if (command.startsWith("[BROADCAST] ")) {
                // Goes to every online player whether or not the named player is online.
                Bukkit.broadcastMessage(Util.toColor(command.substring(12)
                        .replace("{player}", playerName)));
            } else if (command.startsWith("[SOUND] ")) {
                // The text after the prefix is split on '-' into sound name, volume, pitch and a
                // flag, for example "NAME-1.0-1.0-false". A true flag plays the sound to everyone
                // online at this player's location, so it too is skipped when the player is offline.
                if (Boolean.parseBoolean(command.substring(8).split("-")[3])) {
                    if (Bukkit.getPlayer(playerName) == null || !Bukkit.getPlayer(playerName).isOnline()) {
                        continue;
                    }
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        player.playSound(Bukkit.getPlayer(playerName).getLocation(),
                                Sound.valueOf(command.substring(8).split("-")[0]),
                                Float.parseFloat(command.substring(8).split("-")[1]),
                                Float.parseFloat(command.substring(8).split("-")[2]));
                    }
                } else {
                    // Without the flag, only this player hears the sound, at their own location.
                    if (Bukkit.getPlayer(playerName) == null || !Bukkit.getPlayer(playerName).isOnline()) {
                        continue;
                    }
                    Bukkit.getPlayer(playerName).playSound(Bukkit.getPlayer(playerName).getLocation(),
                            Sound.valueOf(command.substring(8).split("-")[0]),
                            Float.parseFloat(command.substring(8).split("-")[1]),
                            Float.parseFloat(command.substring(8).split("-")[2]));
                }
            } else if (command.startsWith("[TITLE] ")) {
                // Fields split on '-' are title, subtitle, three durations in seconds and a flag.
                // Each duration is multiplied by 20 to get ticks, so 2 becomes 40. A true flag
                // shows the title to everyone online.
                if (Boolean.parseBoolean(command.substring(8).split("-")[5])) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        player.sendTitle(Util.toColor(command.substring(8).split("-")[0]
                                        .replace("{player}", playerName)),
                                Util.toColor(command.substring(8).split("-")[1]
                                        .replace("{player}", playerName)),
                                Integer.parseInt(command.substring(8).split("-")[2]) * 20,
                                Integer.parseInt(command.substring(8).split("-")[3]) * 20,
                                Integer.parseInt(command.substring(8).split("-")[4]) * 20);
                    }
                } else {
                    // Without the flag, only this player sees the title, and an offline player is
                    // skipped.
                    if (Bukkit.getPlayer(playerName) == null || !Bukkit.getPlayer(playerName).isOnline()) {
                        continue;
                    }
                    Bukkit.getPlayer(playerName).sendTitle(Util.toColor(command.substring(8).split("-")[0]
                                    .replace("{player}", playerName)),
                            Util.toColor(command.substring(8).split("-")[1]
                                    .replace("{player}", playerName)),
                            Integer.parseInt(command.substring(8).split("-")[2]) * 20,
                            Integer.parseInt(command.substring(8).split("-")[3]) * 20,
                            Integer.parseInt(command.substring(8).split("-")[4]) * 20);
                }
            } else if (command.startsWith("[CLOSE]")) {
                if (Bukkit.getPlayer(playerName) != null && Bukkit.getPlayer(playerName).isOnline()) {
                    Bukkit.getPlayer(playerName).closeInventory();
                }
            }
        }
    }
}
