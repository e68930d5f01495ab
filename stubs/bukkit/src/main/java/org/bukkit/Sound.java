// Stand-in for Bukkit's Sound: the sounds that the plug-in's action lines name.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP
}
