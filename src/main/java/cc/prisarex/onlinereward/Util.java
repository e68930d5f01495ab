/*
 * Helpers that translate '&' color codes and write prefixed, colored lines to the server log.
 */
package cc.prisarex.onlinereward;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class Util {
    public static String toColor(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
    public static void log(String text) {
        Bukkit.getLogger().info("[OnlineReward-NEXT] " + Util.toColor(text));
    }
}
