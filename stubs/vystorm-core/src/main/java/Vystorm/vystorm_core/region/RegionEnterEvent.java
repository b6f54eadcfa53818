// Stand-in for vystorm_core's region enter event: fired on the server when a player moves into
// a registered region.
package Vystorm.vystorm_core.region;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class RegionEnterEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Region region;

    public RegionEnterEvent(Player player, Region region) {
        this.player = player;
        this.region = region;
    }

    public Player getPlayer() { return player; }

    public Region region() { return region; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
