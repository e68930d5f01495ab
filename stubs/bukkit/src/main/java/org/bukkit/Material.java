// Stand-in for Bukkit's Material: the item types that the plug-in's config.yml names.
package org.bukkit;

public enum Material {
    BOOK, BARRIER, STAINED_GLASS_PANE, IRON_INGOT, GOLD_INGOT, DIAMOND
}
