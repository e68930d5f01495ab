// Stand-in for the old OnlineReward plug-in, as its main class and API: the online seconds it
// recorded per player name, read from plugins/OnlineReward/data.yml (lines "name: seconds").
package com.blank038.onlinereward.api;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class OnlineRewardAPI extends JavaPlugin {
    private static OnlineRewardAPI instance;

    public OnlineRewardAPI() {
        instance = this;
    }

    public static OnlineRewardAPI getInstance() {
        return instance;
    }

    /** 0 for a name that is not in the file. */
    public int getPlayerOnlineTime(String playerName) {
        return YamlConfiguration.loadConfiguration(new File(getDataFolder(), "data.yml")).getInt(playerName);
    }
}
