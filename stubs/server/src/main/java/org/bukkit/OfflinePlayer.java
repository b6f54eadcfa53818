// Stand-in for Bukkit's OfflinePlayer: a player the server has seen, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name; null for a UUID the server has never seen. */
    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastPlayed();

    boolean isOp();

    void setOp(boolean value);
}
