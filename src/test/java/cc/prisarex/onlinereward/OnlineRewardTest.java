/*
 * Each test starts from an empty plugins/ folder and a new Server, and loads the plug-in with
 * enable(). It then types console lines (join, quit, op, as, click, commands) and advances ticks.
 * Assertions check three things: the four counters read back from MainClass.databaseManager, the
 * lines the server printed, and what each player was shown. Online time comes from Thread.sleep
 * calls of just over a second, and the assertions expect it to count as whole seconds. Config
 * changes are made by editing the text of the written config.yml, followed by a reload or a
 * restart.
 */
package cc.prisarex.onlinereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blank038.onlinereward.api.OnlineRewardAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the plug-in through the stand-in server, in the folder target/test-server, as a server
 * owner and players would.
 */
public class OnlineRewardTest {
    /**
     * The path is relative to the working folder. Tests rewrite this file's text and then run
     * "or-next reload" or restart() so the plug-in reads the change.
     */
    private static final Path CONFIG = Path.of("plugins/OnlineReward-NEXT/config.yml");
    /**
     * Replaced by restart(). Constructing a Server also points Bukkit.getServer() at the new
     * instance, so static Bukkit calls always reach the current one.
     */
    private Server server;

    @Before
    public void startServer() throws Exception {
        // Files.walk yields each folder before its contents, so reverse order deletes files first
        // and leaves every folder empty by the time it is deleted.
        try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (java.nio.file.NoSuchFileException ignored) {
        }
        // A fresh Server starts with an empty printed list and a new log handler, so printed()
        // only holds this test's output.
        server = new Server();
    }

    @After
    public void stopServer() {
        // Stopping disables the plug-in, which is what makes it record time for players still
        // online (see disableFlushesOnlinePlayers).
        server.stop();
    }

    private void enable() throws Exception {
        // Each class's code source location is the jar or classes folder it came from. The
        // plug-in, PlaceholderAPI and the old OnlineReward API are therefore loaded together, as
        // they would be from plugins/.
        server.getPluginManager().loadPlugins(Stream.of(MainClass.class, PlaceholderAPI.class, OnlineRewardAPI.class)
                .map(c -> new File(c.getProtectionDomain().getCodeSource().getLocation().getPath())).toList());
    }

    private void restart() throws Exception {
        // The order matters: stop first so the old plug-in's disable runs, then build a new
        // server, then enable so config.yml is read again.
        server.stop();
        server = new Server();
        enable();
    }

    private static Map<String, Integer> times(String player) {
        // A map with the keys today, week, month and all, in seconds.
        return MainClass.databaseManager.getPlayerTimes(player);
    }

    private static String shown(String player) {
        // Bukkit.getPlayer gives null for a player who is not online, so this only works while the
        // player is joined. Colour codes are stripped so assertions compare plain text.
        return ChatColor.stripColor(String.join("\n", Bukkit.getPlayer(player).shown));
    }

    private String printed() {
        return ChatColor.stripColor(String.join("\n", server.printed));
    }

    @Test
    public void enableWritesConfigRegistersOnlinePlayersAndStartsMetrics() throws Exception {
        // The player is online before the plug-in enables, so enabling has to pick up players who
        // are already on.
        server.console("join Alice");
        enable();
        assertTrue(Files.readString(CONFIG).contains("type: SQL"));
        assertTrue(printed().contains("当前版本：v1.0.0"));
        // Just over one second online, which the quit below records as 1 in the all counter.
        Thread.sleep(1100);
        server.console("quit Alice");
        assertEquals(1, (int) times("Alice").get("all"));
        // 60 ticks is three seconds at 20 ticks a second. The metrics config file is expected to
        // exist by then.
        server.tick(60);
        assertTrue(new File("plugins/bStats/config.yml").exists());
    }

    @Test
    public void joinTimerAndQuitAddSecondsToAllFourCounters() throws Exception {
        enable();
        server.console("join Bob");
        Thread.sleep(1100);
        // 1200 ticks is one minute, enough for the periodic save to record the first second. After
        // the second sleep, the quit brings every counter to 2, not 3. This shows the timer's save
        // does not count the same second twice.
        server.tick(1200);
        assertEquals(Map.of("today", 1, "week", 1, "month", 1, "all", 1), times("Bob"));
        Thread.sleep(1100);
        server.console("quit Bob");
        assertEquals(Map.of("today", 2, "week", 2, "month", 2, "all", 2), times("Bob"));
    }

    @Test
    public void mysqlSessionsAddUpInMariaDb() throws Exception {
        boolean listening;
        // A plain socket connect to the default MySQL/MariaDB port serves as the check that a
        // database is up.
        try (Socket socket = new Socket("localhost", 3306)) {
            listening = true;
        } catch (java.io.IOException e) {
            listening = false;
        }
        // The test is skipped only when nothing listens and the CI variable is not "true". On CI
        // an unreachable database therefore fails the test instead of skipping it.
        Assume.assumeTrue("MariaDB is not running (.ci/run starts it)", listening || "true".equals(System.getenv("CI")));
        enable();
        // The storage type is switched in the written config, and restart() makes the plug-in
        // connect with it.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("type: SQL", "type: MYSQL"));
        restart();
        // The database outlives the test, so the player's row is deleted first. This lets each run
        // start from zero.
        try (Connection conn = DatabaseManager.dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM onlinereward_data WHERE player_name = ?")) {
            ps.setString(1, "Dana");
            ps.executeUpdate();
        }
        // Two sessions of about one second each: the counters read 1 after the first and 2 after
        // the second. This shows sessions are added to the stored row.
        for (int session = 1; session <= 2; session++) {
            server.console("join Dana");
            Thread.sleep(1100);
            server.console("quit Dana");
            assertEquals(Map.of("today", session, "week", session, "month", session, "all", session), times("Dana"));
        }
        server.console("or-next view Dana");
        assertTrue(printed().endsWith("今日: 0小时 0分钟 2秒\n本周: 0小时 0分钟 2秒\n本月: 0小时 0分钟 2秒\n总计: 0小时 0分钟 2秒"));
    }

    @Test
    public void oldOnlineRewardTimeIsImportedOncePerPlayer() throws Exception {
        enable();
        Files.createDirectories(Path.of("plugins/OnlineReward"));
        // The old plug-in's file maps a player name to seconds; 5400 is 90 minutes.
        Files.writeString(Path.of("plugins/OnlineReward/data.yml"), "Alice: 5400\n");
        server.console("join Alice");
        // Imported time goes only into the all counter; today, week and month stay 0.
        assertEquals(Map.of("today", 0, "week", 0, "month", 0, "all", 5400), times("Alice"));
        assertTrue(MainClass.databaseManager.getIsActive("Alice"));
        assertTrue(printed().contains("玩家Alice的旧数据(5400)"));
        // A quit and rejoin must not import again: all stays 5400 rather than 10800.
        server.console("quit Alice");
        server.console("join Alice");
        assertEquals(5400, (int) times("Alice").get("all"));
        server.console("join Bob");
        // A name missing from the old file imports as 0.
        assertEquals(0, (int) times("Bob").get("all"));
    }

    @Test
    public void dateChangePaysTodayRewardsAndZeroesToday() throws Exception {
        enable();
        // 1800 seconds (30 minutes) is expected to earn the daily reward. 1799 is one second short
        // and must not.
        MainClass.databaseManager.updatePlayerTime("Alice", 1800);
        MainClass.databaseManager.updatePlayerTime("Bob", 1799);
        // A sound for everyone in an offline player's reward must not stop the payout.
        server.console("join Carol");
        // A sound line for everyone is put before the daily give command, and then reloaded. A
        // failure in the sound line would show up as a missing give.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("- \"[CONSOLE] give {player} iron_ingot 5\"",
                "- \"[SOUND] ENTITY_PLAYER_LEVELUP-1.0-1.0-true\"\n        - \"[CONSOLE] give {player} iron_ingot 5\""));
        server.console("or-next reload");
        // A week back changes the date without reaching a new Monday.
        Field lastCheckDate = OnlineTimeManager.class.getDeclaredField("lastCheckDate");
        lastCheckDate.setAccessible(true);
        lastCheckDate.set(MainClass.timeManager, LocalDate.now().minusWeeks(1));
        // 1201 ticks is just over one minute, so the minute timer runs its date check.
        server.tick(1201);
        assertTrue(printed().contains("CONSOLE issued server command: /give Alice iron_ingot 5"));
        assertFalse(printed().contains("/give Bob"));
        // Today is zeroed on the date change, while week still holds 1800.
        assertEquals(0, (int) times("Alice").get("today"));
        assertEquals(1800, (int) times("Alice").get("week"));
    }

    @Test
    public void actionLinesReachTheirTargets() throws Exception {
        enable();
        server.console("join Alice");
        server.console("join Bob");
        // An open chest lets the [CLOSE] line be checked below.
        Bukkit.getPlayer("Alice").openInventory(new Inventory(9, "chest"));
        OnlineTimeManager.runCommands(List.of("[TELL] &a你好 {player}", "[BROADCAST] &e大家好", "[CONSOLE] say {player}",
                "[PLAYER] or-next", "[OP] or-next reload", "[CHAT] hi {player}", "[SOUND] ENTITY_PLAYER_LEVELUP-1.0-0.5-false",
                "[SOUND] ENTITY_EXPERIENCE_ORB_PICKUP-1.0-1.0-true", "[TITLE] 标题-副标题-1-2-1-false",
                "[TITLE] 全服-{player}-1-3-1-true", "[CLOSE]"), "Alice");
        // [TELL] is shown at once, with & codes turned into § codes.
        assertTrue(Bukkit.getPlayer("Alice").shown.contains("§a你好 Alice"));
        // [CONSOLE] is run a tick later: it is absent before tick(1) and present after it.
        assertFalse(printed().contains("/say Alice"));
        server.tick(1);
        assertTrue(printed().contains("CONSOLE issued server command: /say Alice"));
        // [PLAYER] runs the bare command, which shows the help. [OP] runs reload, which reports
        // success to the player.
        assertTrue(shown("Alice").contains("/or-next reload - 重载配置文件\n重载成功"));
        // The player was not an operator before [OP], and must not be left as one.
        assertFalse(Bukkit.getPlayer("Alice").isOp());
        assertNull(Bukkit.getPlayer("Alice").getOpenInventory());
        // A sound ending in false plays for this player alone. Title times are seconds times 20:
        // 1-2-1 gives 20, 40, 20 ticks.
        assertTrue(shown("Alice").contains("sound ENTITY_PLAYER_LEVELUP at 0.0,64.0,0.0, volume 1.0, pitch 0.5"));
        assertTrue(shown("Alice").contains("title 标题 / 副标题 (20, 40, 20 ticks)"));
        // The other player sees only the lines meant for everyone: the broadcast, the chat, the
        // sound ending in true, and the title ending in true, with {player} filled in as the
        // acting player.
        assertEquals("大家好\n<Alice> hi Alice\nsound ENTITY_EXPERIENCE_ORB_PICKUP at 0.0,64.0,0.0, volume 1.0, pitch 1.0\n"
                + "title 全服 / Alice (20, 60, 20 ticks)", shown("Bob"));

        // For a name that is not online, every player-bound line must do nothing and print
        // nothing. Only [CONSOLE] runs, and "say" is not a registered command here, hence the
        // second line.
        int before = server.printed.size();
        OnlineTimeManager.runCommands(List.of("[CHAT] hi", "[TELL] hi", "[PLAYER] or-next", "[OP] or-next", "[CLOSE]",
                "[SOUND] ENTITY_PLAYER_LEVELUP-1.0-1.0-false", "[TITLE] a-b-1-1-1-false", "[CONSOLE] say {player}"), "Nobody");
        server.tick(1);
        assertEquals(List.of("CONSOLE issued server command: /say Nobody", "Unknown command. Type \"/help\" for help."),
                server.printed.subList(before, server.printed.size()));

        // [OP] leaves an operator op, and takes op back from anyone else even when the command throws.
        server.console("op Bob");
        // PAPER is not among the Material constants defined for these tests, so after the reload
        // the GUI open run for the non-operator below is the command that throws.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("material: BOOK", "material: PAPER"));
        server.console("or-next reload");
        OnlineTimeManager.runCommands(List.of("[OP] or-next reload"), "Bob");
        OnlineTimeManager.runCommands(List.of("[OP] or-next open"), "Alice");
        server.tick(1);
        // The existing operator keeps op, and the other player loses the op granted for the
        // failing command.
        assertTrue(Bukkit.getPlayer("Bob").isOp());
        assertFalse(Bukkit.getPlayer("Alice").isOp());
    }

    @Test
    public void viewShowsTheFourCountersToThosePermitted() throws Exception {
        enable();
        // 3725 seconds is 1 hour (3600), 2 minutes (120) and 5 seconds.
        MainClass.databaseManager.updatePlayerTime("Alice", 3725);
        server.console("or-next view Alice");
        assertTrue(printed().endsWith("===== 在线时间统计 =====\n今日: 1小时 2分钟 5秒\n本周: 1小时 2分钟 5秒\n"
                + "本月: 1小时 2分钟 5秒\n总计: 1小时 2分钟 5秒"));
        server.console("or-next view Nobody");
        assertTrue(printed().endsWith("玩家不存在"));
        server.console("join Carol");
        // A joined player without op is refused, and nothing is printed for the view.
        server.console("as Carol or-next view Alice");
        assertEquals("你没有权限这样做", shown("Carol"));
    }

    @Test
    public void openShowsTheRewardGuiWithThePlayersMinutes() throws Exception {
        enable();
        server.console("join Alice");
        server.console("join Carol");
        server.console("op Alice");
        // 150 seconds shows as 2 minutes: 150 / 60 rounds down.
        MainClass.databaseManager.updatePlayerTime("Alice", 150);
        server.console("as Alice or-next open");
        assertEquals("§6在线奖励", Bukkit.getPlayer("Alice").getOpenInventory().getTitle());
        String gui = shown("Alice");
        assertTrue(gui.contains("在线奖励 (27 slots)"));
        assertTrue(gui.contains("slot 4: BOOK \"我的在线时间\" [今日: 2 分钟, 本周: 2 分钟, 本月: 2 分钟, 总计: 2 分钟]"));
        assertTrue(gui.contains("slot 11: IRON_INGOT \"每日奖励\" [每天在线满30分钟, 次日发放: 铁锭x5]"));
        assertTrue(gui.contains("slot 13: GOLD_INGOT \"每周奖励\""));
        assertTrue(gui.contains("slot 15: DIAMOND \"每月奖励\""));
        assertTrue(gui.contains("slot 22: BARRIER \"关闭\" [点击关闭菜单]"));
        // Every slot listed under gui.icons.other.slots is expected to hold the filler pane.
        for (int slot : MainClass.config.getIntegerList("gui.icons.other.slots")) {
            assertTrue(gui.contains("slot " + slot + ": STAINED_GLASS_PANE:7 \" \" []"));
        }
        // The console cannot open a GUI, so the command only answers with a message.
        server.console("or-next open");
        assertTrue(printed().endsWith("控制台不可用"));
        server.console("as Carol or-next open");
        assertEquals("你没有权限这样做", shown("Carol"));
        assertNull(Bukkit.getPlayer("Carol").getOpenInventory());
    }

    @Test
    public void guiClicksAreCancelledAndRunTheSlotCommands() throws Exception {
        enable();
        server.console("join Alice");
        server.console("op Alice");
        server.console("as Alice or-next open");
        // Every click in the GUI is cancelled, including one on an icon with no visible effect.
        server.console("click Alice 13");
        assertTrue(printed().endsWith("The click was cancelled"));
        // Slot 4's command sends the player a message that includes the name.
        server.console("click Alice 4");
        assertTrue(shown("Alice").endsWith("Alice，在线时间每分钟更新一次"));
        // Slot 22 closes the inventory before the click is reported as cancelled.
        server.console("click Alice 22");
        assertTrue(printed().endsWith("inventory closed\nThe click was cancelled"));
        assertNull(Bukkit.getPlayer("Alice").getOpenInventory());
    }

    @Test
    public void reloadAppliesAnEditedConfigForThosePermitted() throws Exception {
        enable();
        server.console("join Carol");
        server.console("as Carol or-next reload");
        assertEquals("你没有权限这样做", shown("Carol"));
        // The title is changed and reloaded while the player is not an operator. Op is granted
        // afterwards only so the new title can be opened and checked.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("title: \"&6在线奖励\"", "title: \"&a新标题\""));
        server.console("or-next reload");
        assertTrue(printed().endsWith("重载成功"));
        server.console("op Carol");
        server.console("as Carol or-next open");
        assertEquals("§a新标题", Bukkit.getPlayer("Carol").getOpenInventory().getTitle());
    }

    @Test
    public void otherArgumentsGiveTheHelp() throws Exception {
        enable();
        // "view" without a name falls back to the help text.
        server.console("or-next view");
        assertTrue(printed().endsWith("OnlineReward-NEXT 在线奖励重置版\n/or-next open - 打开在线奖励GUI\n"
                + "/or-next view <player> - 查看玩家在线数据\n/or-next reload - 重载配置文件"));
    }

    @Test
    public void tabCompletesSubcommandsThenOnlineNames() throws Exception {
        enable();
        server.console("join Alice");
        server.console("join Bob");
        // The trailing space starts an empty argument, which lists the subcommands.
        assertEquals(List.of("open", "view", "reload"), server.tabComplete("or-next "));
        assertEquals(List.of("Alice", "Bob"), server.tabComplete("or-next view "));
        // "open" takes no further argument, so nothing is offered.
        assertEquals(List.of(), server.tabComplete("or-next open "));
    }

    @Test
    public void disableFlushesOnlinePlayers() throws Exception {
        enable();
        server.console("join Alice");
        Thread.sleep(1100);
        // No quit happens before the restart, so the second must be recorded by the plug-in's
        // disable.
        restart();
        assertEquals(1, (int) times("Alice").get("all"));
    }
}
