/*
 * Cancels every click in an inventory whose title, with colors stripped, matches the configured
 * GUI title. It then runs the configured command list for the info or back icon when the clicked
 * raw slot equals that icon's slot. The config is reloaded from MainClass.configFile on each
 * click, so changes to the file take effect at once.
 */
package cc.prisarex.onlinereward.listeners;

import cc.prisarex.onlinereward.MainClass;
import cc.prisarex.onlinereward.OnlineTimeManager;
import cc.prisarex.onlinereward.Util;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class InvListener implements Listener {
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        String clickTitle = ChatColor.stripColor(event.getView().getTitle());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(MainClass.configFile);

        // Both sides are color-stripped, so color codes added by Util.toColor cannot break the
        // match.
        if (ChatColor.stripColor(Util.toColor(config.getString("gui.title"))).equals(clickTitle)) {
            event.setCancelled(true);
            String playerName = event.getWhoClicked().getName();
            int rawSlot = event.getRawSlot();

            int infoSlot = config.getInt("gui.icons.info.slot");
            int backSlot = config.getInt("gui.icons.back.slot");

            // Info Button
            if (rawSlot == infoSlot) {
                OnlineTimeManager.runCommands(config.getStringList("gui.icons.info.commands"), playerName);
            }

            // Back Button
            if (rawSlot == backSlot) {
                OnlineTimeManager.runCommands(config.getStringList("gui.icons.back.commands"), playerName);
            }
        }
    }
}
