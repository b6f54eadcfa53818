// Stand-in for vystorm_core's owner-scoped panels: register a spec under a name, open it for a
// player (the spec's fallback for a client without panels), unregister it.
package Vystorm.vystorm_core.panel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import Vystorm.vystorm_core.MainMenu;
import Vystorm.vystorm_core.Screens;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.server.StandInServer;

public final class Panels {
    private final PanelsInterface service;
    private final Plugin owner;

    Panels(PanelsInterface service, Plugin owner) {
        this.service = service;
        this.owner = owner;
    }

    private Map<String, PanelSpec> mine() {
        return service.specs.computeIfAbsent(owner.getName(), k -> new ConcurrentHashMap<>());
    }

    /** A spec with a menu(...) also becomes an entry of the main menu. */
    public void register(String name, PanelSpec spec) {
        mine().put(name, spec);
        if (spec.category != null)
            MainMenu.add(new MainMenu.Entry(owner, name, spec.title, spec.menuIcon, spec.access,
                    p -> open(p, name), spec.category.group(), spec.menuDescription));
    }

    public void unregister(String name) {
        if (mine().remove(name) == null) throw new IllegalArgumentException("No panel " + name);
        MainMenu.remove(owner, name);
    }

    public PanelOpenResult open(Player player, String name) {
        PanelSpec spec = mine().get(name);
        if (spec == null || !owner.isEnabled() || !spec.access.test(player)) return PanelOpenResult.NONE;
        if (!StandInServer.supportsPanels(player)) {
            if (spec.fallback != null) {
                spec.fallback.accept(player);
                return PanelOpenResult.FALLBACK;
            }
            if (!spec.dialogFallback) return PanelOpenResult.NONE;
            Screens.openPanel(player, new PanelScreen(owner, name, spec, true));
            return PanelOpenResult.DIALOG;
        }
        Screens.openPanel(player, new PanelScreen(owner, name, spec, false));
        return PanelOpenResult.PANEL;
    }
}
