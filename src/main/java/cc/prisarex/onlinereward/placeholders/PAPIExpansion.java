/*
 * Provides PlaceholderAPI placeholders under the identifier onlinereward-next. The argument today,
 * week, month or all, matched without regard to case, picks that entry from
 * OnlineTimeManager.getPlayerTimes. The entry is returned divided by 60.
 */
package cc.prisarex.onlinereward.placeholders;

import cc.prisarex.onlinereward.OnlineTimeManager;

import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class PAPIExpansion extends PlaceholderExpansion {
    private final OnlineTimeManager timeManager;

    public PAPIExpansion(OnlineTimeManager timeManager) {
        this.timeManager = timeManager;
    }

    @Override
    public String onPlaceholderRequest(Player player, String args) {
        // A null player gets a fixed text message instead of a number.
        if (player == null) {
            return "玩家不存在或不在线";
        }

        Map<String, Integer> times = timeManager.getPlayerTimes(player.getName());
        if (args.equalsIgnoreCase("today")) {
            // Integer division truncates, so a stored 119 yields 1.
            return String.valueOf(times.get("today") / 60);
        }
        if (args.equalsIgnoreCase("week")) {
            return String.valueOf(times.get("week") / 60);
        }
        if (args.equalsIgnoreCase("month")) {
            return String.valueOf(times.get("month") / 60);
        }
        if (args.equalsIgnoreCase("all")) {
            return String.valueOf(times.get("all") / 60);
        }
        // Any other argument yields an empty string.
        return "";
    }

    @Override
    public String getIdentifier() {
        return "onlinereward-next";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }
}
