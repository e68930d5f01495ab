/*
 * Passes player join and quit events to the shared OnlineTimeManager as player names, marking each
 * login and logout.
 */
package cc.prisarex.onlinereward.listeners;

import cc.prisarex.onlinereward.OnlineTimeManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJQListener implements Listener {
    private final OnlineTimeManager timeManager;

    /**
     * The manager is passed in, so this listener updates the same instance that other code reads.
     */
    public PlayerJQListener(OnlineTimeManager timeManager) {
        this.timeManager = timeManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        timeManager.playerLogin(event.getPlayer().getName());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        timeManager.playerLogout(event.getPlayer().getName());
    }
}
