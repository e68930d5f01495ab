// Stand-in for Bukkit's Player: an online player of the stand-in server. It has a permission when
// it is op, and keeps every message, title, sound and inventory it was shown.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player extends CommandSender {
    private final Location location = new Location(0, 64, 0);
    private boolean op;
    private Inventory openInventory;

    public Player(String name) {
        super(name);
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getName()) == this;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    /** A line starting with / runs as a command, as when the player types it. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            Bukkit.dispatchCommand(this, message.substring(1));
        } else {
            Bukkit.broadcastMessage("<" + getName() + "> " + message);
        }
    }

    public Location getLocation() {
        return location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound " + sound + " at " + location + ", volume " + volume + ", pitch " + pitch);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title " + title + " / " + subtitle + " (" + fadeIn + ", " + stay + ", " + fadeOut + " ticks)");
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        show("opened inventory " + inventory);
    }

    public void closeInventory() {
        if (openInventory != null) {
            openInventory = null;
            show("inventory closed");
        }
    }
}
