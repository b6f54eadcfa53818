// Part of the stand-in Paper server: an OfflinePlayer, a player the server has seen (profile set)
// or only knows by UUID (profile null).
package standin.server;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class Offline implements OfflinePlayer {
    private final UUID id;
    private final Profile profile;

    Offline(UUID id, Profile profile) {
        this.id = id;
        this.profile = profile;
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public String getName() { return profile == null ? null : profile.name; }

    @Override public boolean isOnline() { return getPlayer() != null; }

    @Override public Player getPlayer() { return Bukkit.getPlayer(id); }

    @Override public boolean hasPlayedBefore() { return profile != null; }

    @Override public long getFirstPlayed() { return profile == null ? 0 : profile.firstPlayed; }

    @Override public long getLastPlayed() { return profile == null ? 0 : profile.lastPlayed; }

    @Override public boolean isOp() { return ((ServerImpl) Bukkit.getServer()).ops.contains(id); }

    @Override
    public void setOp(boolean value) {
        if (value) ((ServerImpl) Bukkit.getServer()).ops.add(id);
        else ((ServerImpl) Bukkit.getServer()).ops.remove(id);
    }

    @Override public boolean equals(Object other) { return other instanceof OfflinePlayer player && id.equals(player.getUniqueId()); }

    @Override public int hashCode() { return id.hashCode(); }

    @Override public String toString() { return "Offline{" + getName() + "," + id + "}"; }
}
