/*
 * Handles the plugin's command. "view <player>" prints the four stored playtime counters for one
 * name, and "open" builds a chest GUI from the "gui" config section. "reload" replaces the shared
 * config, and any other input prints usage. Each subcommand checks its own permission. Tab
 * completion offers the three subcommands and, after "view", the names of online players. The GUI
 * draws the same "gui.icons" reward entries that drive the timed payouts, with info, back and
 * other as fixed icons.
 */
package cc.prisarex.onlinereward.commands;

import cc.prisarex.onlinereward.DatabaseManager;
import cc.prisarex.onlinereward.MainClass;
import cc.prisarex.onlinereward.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as both executor and tab completer. It keeps no state between calls; every value is
 * read from MainClass.config or the database per call.
 */
public class TimeCommand implements CommandExecutor, TabExecutor {
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Subcommands match case-insensitively, and the argument count must match exactly. For
        // example, "view" with no name falls through to the usage text.
        if (args.length == 2 && args[0].equalsIgnoreCase("view")) {
            if (!sender.hasPermission("onlinereward.command.view")) {
                sender.sendMessage(Util.toColor("&c你没有权限这样做"));
                // Returning false makes Bukkit also show the command's usage message after the
                // permission message.
                return false;
            }
            String playerName = args[1];
            showTime(sender, playerName);
        } else if (args.length == 1 && args[0].equalsIgnoreCase("open")) {
            if (!sender.hasPermission("onlinereward.command.open")) {
                sender.sendMessage(Util.toColor("&c你没有权限这样做"));
                return false;
            }
            if (sender instanceof Player) {
                Player player = (Player) sender;
                Inventory inventory = Bukkit.createInventory(player, MainClass.config.getInt("gui.size"),
                        Util.toColor(MainClass.config.getString("gui.title")));
                ConfigurationSection section = MainClass.config.getConfigurationSection("gui.icons");
                for (String key : section.getKeys(false)) {
                    // Every key other than the three fixed ones is drawn as a reward icon at its
                    // icon.slot. The fixed items are placed afterwards, so they overwrite a reward
                    // icon that shares their slot.
                    if (!key.equals("info") & !key.equals("back") & !key.equals("other")) {
                        String material = MainClass.config.getString("gui.icons." + key + ".icon.material");
                        String name = MainClass.config.getString("gui.icons." + key + ".icon.name");
                        int slot = MainClass.config.getInt("gui.icons." + key + ".icon.slot");
                        // Reward icon lore is only color-translated. Unlike the fixed icons, its
                        // placeholders are not resolved.
                        List<String> lore = MainClass.config.getStringList("gui.icons." + key + ".icon.lore").stream()
                                .map(Util::toColor)
                                .collect(Collectors.toList());
                        ItemStack itemStack = new ItemStack(Material.valueOf(material));
                        ItemMeta im = itemStack.getItemMeta();
                        im.setDisplayName(Util.toColor(name));
                        im.setLore(lore);
                        itemStack.setItemMeta(im);
                        inventory.setItem(slot, itemStack);
                    }
                }
                ItemStack infoItem = new ItemStack(Material.valueOf(MainClass.config.getString("gui.icons.info.material")));
                // -1 keeps the item's default data value; any other number is applied through the
                // deprecated setDurability, which is why the warning is suppressed.
                int infoSubid = MainClass.config.getInt("gui.icons.info.subid");
                if (infoSubid != -1) {
                    infoItem.setDurability((short) infoSubid);
                }
                ItemMeta infoMeta = infoItem.getItemMeta();
                infoMeta.setDisplayName(Util.toColor(MainClass.config.getString("gui.icons.info.name")));
                // PlaceholderAPI fills placeholders for the viewing player before colors are
                // translated, so per-player values can appear in the lore.
                List<String> infoLore = MainClass.config.getStringList("gui.icons.info.lore").stream()
                        .map(line -> Util.toColor(PlaceholderAPI.setPlaceholders(player, line)))
                        .collect(Collectors.toList());
                infoMeta.setLore(infoLore);
                infoItem.setItemMeta(infoMeta);
                inventory.setItem(MainClass.config.getInt("gui.icons.info.slot"), infoItem);
                ItemStack backItem = new ItemStack(Material.valueOf(MainClass.config.getString("gui.icons.back.material")));
                int backSubid = MainClass.config.getInt("gui.icons.back.subid");
                if (backSubid != -1) {
                    backItem.setDurability((short) backSubid);
                }
                ItemMeta backMeta = backItem.getItemMeta();
                backMeta.setDisplayName(Util.toColor(MainClass.config.getString("gui.icons.back.name")));
                List<String> backLore = MainClass.config.getStringList("gui.icons.back.lore").stream()
                        .map(line -> Util.toColor(PlaceholderAPI.setPlaceholders(player, line)))
                        .collect(Collectors.toList());
                backMeta.setLore(backLore);
                backItem.setItemMeta(backMeta);
                inventory.setItem(MainClass.config.getInt("gui.icons.back.slot"), backItem);
                ItemStack otherItem = new ItemStack(Material.valueOf(MainClass.config.getString("gui.icons.other.material")));
                int otherSubid = MainClass.config.getInt("gui.icons.other.subid");
                if (otherSubid != -1) {
                    otherItem.setDurability((short) otherSubid);
                }
                ItemMeta otherMeta = otherItem.getItemMeta();
                otherMeta.setDisplayName(Util.toColor(MainClass.config.getString("gui.icons.other.name")));
                List<String> otherLore = MainClass.config.getStringList("gui.icons.other.lore").stream()
                        .map(line -> Util.toColor(PlaceholderAPI.setPlaceholders(player, line)))
                        .collect(Collectors.toList());
                otherMeta.setLore(otherLore);
                otherItem.setItemMeta(otherMeta);
                // The same filler item is copied into every slot in the list.
                for (int slot : MainClass.config.getIntegerList("gui.icons.other.slots")) {
                    inventory.setItem(slot, otherItem);
                }
                // Only displays the inventory. Click handling is outside this method.
                player.openInventory(inventory);
            } else {
                sender.sendMessage("控制台不可用");
            }
            return true;
        } else if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("onlinereward.command.reload")) {
                sender.sendMessage(Util.toColor("&c你没有权限这样做"));
                return false;
            }
            // Swaps the shared config object. The GUI and the timer's date check read it on each
            // use, so they pick up the new values from their next read.
            MainClass.config = YamlConfiguration.loadConfiguration(MainClass.configFile);
            sender.sendMessage(Util.toColor("&a重载成功"));
        } else {
            sender.sendMessage(Util.toColor("&eOnlineReward-NEXT &f在线奖励重置版"));
            sender.sendMessage(Util.toColor("&a/or-next open &8- &2打开在线奖励GUI"));
            sender.sendMessage(Util.toColor("&a/or-next view <player> &8- &2查看玩家在线数据"));
            sender.sendMessage(Util.toColor("&a/or-next reload &8- &2重载配置文件"));
        }
        return true;
    }
    /**
     * Queries the table directly through the shared data source, on the thread that ran the
     * command. An unknown name gets a message. An SQL error is only printed, so the sender sees
     * nothing.
     */
    private void showTime(CommandSender sender, String playerName) {
        Map<String, Integer> times = new HashMap<>();
        String sql = "SELECT * FROM onlinereward_data WHERE player_name = ?";
        try (Connection conn = DatabaseManager.dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            // The ResultSet is not listed in the try resources. It is closed along with its
            // statement, as JDBC requires.
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                times.put("today", rs.getInt("today_seconds"));
                times.put("week", rs.getInt("week_seconds"));
                times.put("month", rs.getInt("month_seconds"));
                times.put("all", rs.getInt("all_seconds"));
            } else {
                sender.sendMessage(Util.toColor("&c玩家不存在"));
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        sender.sendMessage(ChatColor.GOLD + "===== 在线时间统计 =====");
        // The map was filled with all four keys before reaching here, so each get unboxes safely
        // into int.
        sender.sendMessage(formatTime("今日", times.get("today")));
        sender.sendMessage(formatTime("本周", times.get("week")));
        sender.sendMessage(formatTime("本月", times.get("month")));
        sender.sendMessage(formatTime("总计", times.get("all")));
    }
    /**
     * Splits seconds into hours, minutes and seconds. For example, 3725 gives 3725/3600 = 1 hour,
     * 3725%3600 = 125 then 125/60 = 2 minutes, and 3725%60 = 5 seconds.
     */
    private String formatTime(String period, int seconds) {
        return ChatColor.GREEN + period + ": " +
                ChatColor.WHITE + (seconds / 3600) + "小时 " +
                (seconds % 3600 / 60) + "分钟 " +
                (seconds % 60) + "秒";
    }
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> list = new ArrayList<>();
        if (args.length == 1) {
            list.add("open");
            list.add("view");
            list.add("reload");
        } else if (args.length == 2) {
            if (args[0].equals("view")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    list.add(player.getName());
                }
            }
        }
        return list;
    }
}
