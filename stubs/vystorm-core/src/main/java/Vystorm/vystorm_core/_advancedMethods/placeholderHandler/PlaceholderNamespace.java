// Stand-in for vystorm_core's placeholder namespace: %namespace_key% values (per player, per
// online player, or global) and the namespace's rankings.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderNamespace {
    record Value(String description, Function<OfflinePlayer, Object> value) {}

    record Ranking(RankingInfo info, RankingSource source) {}

    private final Plugin owner;
    private final String name;
    final Map<String, Value> values = new ConcurrentHashMap<>();
    final Map<String, Ranking> rankings = new ConcurrentHashMap<>();

    PlaceholderNamespace(Plugin owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    Plugin owner() { return owner; }

    /** A value for any known player, online or not. */
    public void value(String key, String description, Function<OfflinePlayer, Object> value) {
        values.put(key, new Value(description, value));
    }

    /** A value that needs the player online; empty for an offline one. */
    public void player(String key, String description, Function<Player, Object> value) {
        values.put(key, new Value(description, p -> p instanceof Player online ? value.apply(online)
                : p != null && p.getPlayer() != null ? value.apply(p.getPlayer()) : ""));
    }

    /** The same value for everyone. */
    public void global(String key, String description, Supplier<Object> value) {
        values.put(key, new Value(description, p -> value.get()));
    }

    public void ranking(String id, RankingInfo info, RankingSource source) {
        rankings.put(id, new Ranking(info, source));
    }

    public void removeRanking(String id) { rankings.remove(id); }

    @Override public String toString() { return name; }
}
