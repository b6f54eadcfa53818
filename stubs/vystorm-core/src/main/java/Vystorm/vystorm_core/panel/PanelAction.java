// Stand-in for vystorm_core's panel action: the player who used a widget, the panel's session,
// and what the panel does next (draw again, or close and hand over).
package Vystorm.vystorm_core.panel;

import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class PanelAction {
    private final Player player;
    private final Map<String, Object> session;
    boolean refresh;
    Consumer<Player> then;

    PanelAction(Player player, Map<String, Object> session) {
        this.player = player;
        this.session = session;
    }

    public Player player() { return player; }

    public Map<String, Object> session() { return session; }

    /** Draws the panel again once the action is done. */
    public void refresh() { refresh = true; }

    /** Closes the panel once the action is done, then runs next for the player. */
    public void closeAndThen(Consumer<Player> next) { then = next; }
}
