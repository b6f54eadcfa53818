// Stand-in for vystorm_core's panel service: the registered panels of every plug-in.
package Vystorm.vystorm_core.panel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class PanelsInterface {
    /** Plug-in name to its panels by name. */
    final Map<String, Map<String, PanelSpec>> specs = new ConcurrentHashMap<>();

    /** The panels of one owner: its names are its own. */
    public Panels of(Plugin owner) { return new Panels(this, owner); }
}
