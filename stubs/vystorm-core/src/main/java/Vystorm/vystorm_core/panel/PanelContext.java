// Stand-in for vystorm_core's render context: the viewer, the open panel's session values and
// the owner's texts in the viewer's words.
package Vystorm.vystorm_core.panel;

import java.util.Map;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.LangInterface;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PanelContext {
    private final Player player;
    private final Map<String, Object> session;
    private final Plugin owner;

    PanelContext(Player player, Map<String, Object> session, Plugin owner) {
        this.player = player;
        this.session = session;
        this.owner = owner;
    }

    public Player player() { return player; }

    /** Values kept while this panel stays open, shared with its actions. */
    public Map<String, Object> session() { return session; }

    /** The owner's text for the key, placeholders filled, as plain text. */
    public String text(String key, Object... placeholders) {
        Lang lang = LangInterface.of(owner);
        return lang == null ? key : lang.plain(player, key, placeholders);
    }
}
