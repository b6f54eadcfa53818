/*
 * Registers six named vystorm_core panels under the plugin owner. Four are plot views rendered by
 * PlotPanel and two are market views rendered by MarketPanel. Each open method first checks access
 * and sends a denial message on failure. Otherwise it hands the viewer's target to the backing
 * panel and then opens the panel by name. forget and clear drop that per-viewer state, and
 * unregister removes every panel and then clears it.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.PanelsInterface;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Lifecycle of every declarative vystorm_core panel owned by Vystorm-Estates. */
final class EstatesPanels {

    private final EstatesPlugin p;
    private final Panels panels;
    /**
     * plots and market receive per-viewer targets through target() before a panel opens; forget
     * and clear remove them.
     */
    private final PlotPanel plots;
    private final MarketPanel market;

    EstatesPanels(EstatesPlugin p, PanelsInterface panels) {
        this.p = p;
        // Every register, open and unregister below goes through this owner-scoped view.
        this.panels = panels.of(p.owner());
        this.plots = new PlotPanel(p);
        this.market = new MarketPanel(p);
    }

    void register() {
        Lang lang = p.lang();
        // Only "plots" and "market" get a menu entry in the ECONOMY category; the other four are
        // reached only through the open methods. Every spec names its own fallback view.
        panels.register("plots", PanelSpec.builder(lang.ref("vmenu-plots"))
                .access(this::plotAccess).render(plots::renderOverview)
                .menu(MenuCategory.ECONOMY, Material.OAK_DOOR, lang.ref("vmenu-plots-desc"))
                .dialogFallback(true).fallback(pl -> PlotMenu.overviewChest(p, pl)).build());
        panels.register("plot", PanelSpec.builder(lang.ref("vmenu-plots"))
                .access(this::plotAccess).render(plots::renderDetail)
                .dialogFallback(true).fallback(pl -> plots.fallback(pl, false)).build());
        panels.register("members", PanelSpec.builder(lang.ref("member-prompt-title"))
                .access(this::plotAccess).render(plots::renderMembers)
                .dialogFallback(true).fallback(pl -> plots.fallback(pl, true)).build());
        panels.register("guests", PanelSpec.builder(lang.ref("guests-title-menu"))
                .access(this::plotAccess).render(plots::renderGuests)
                .dialogFallback(true).fallback(plots::fallbackGuests).build());
        panels.register("market", PanelSpec.builder(lang.ref("vmenu-market"))
                .access(this::access).render(market::renderOverview)
                .menu(MenuCategory.ECONOMY, Material.MAP, lang.ref("vmenu-market-desc"))
                .dialogFallback(true).fallback(pl -> market.fallback(pl, false)).build());
        panels.register("market-detail", PanelSpec.builder(lang.ref("vmenu-market"))
                .access(this::access).render(market::renderDetail)
                .dialogFallback(true).fallback(pl -> market.fallback(pl, true)).build());
    }

    /**
     * Market access ignores the player: it needs only the plugin enabled and MARKET on, with no
     * permission check.
     */
    private boolean access(Player pl) {
        return p.isEnabled() && EstatesPlugin.enabled(p, Feature.MARKET);
    }

    private boolean plotsOn(Player pl) {
        return p.isEnabled() && EstatesPlugin.enabled(p, Feature.PLOTS)
                && pl.hasPermission("vystormestates.use");
    }

    /**
     * Plot panels need the plugin enabled, PLOTS on, the "vystormestates.use" permission and
     * plotMenuEnabled.
     */
    private boolean plotAccess(Player pl) {
        return plotsOn(pl) && p.plotMenuEnabled();
    }

    boolean openPlots(Player pl, Plot current, boolean members) {
        if (!plotAccess(pl)) {
            // With the plot menu on, any failed check sends "denied", including PLOTS being off;
            // only a disabled plot menu sends "feature-off". The method returns true after the
            // message, so false can only come from opened.
            p.lang().send(pl, p.plotMenuEnabled() ? "denied" : "feature-off");
            return true;
        }
        if (current != null) plots.target(pl, current);
        // A null plot opens the "plots" overview with no target set; otherwise the flag picks
        // "members" or "plot".
        return opened(panels.open(pl, current == null ? "plots" : members ? "members" : "plot"));
    }

    boolean openGuests(Player pl, Plot current) {
        if (!plotAccess(pl)) {
            p.lang().send(pl, p.plotMenuEnabled() ? "denied" : "feature-off");
            return true;
        }
        // Unlike openPlots, the target is set even when current is null, and "guests" always
        // opens.
        plots.target(pl, current);
        return opened(panels.open(pl, "guests"));
    }

    boolean openMarket(Player pl, Plot current, Market.State state) {
        if (!access(pl)) {
            p.lang().send(pl, EstatesPlugin.enabled(p, Feature.MARKET)
                    ? "denied" : "feature-off");
            return true;
        }
        // The market target, including the state, is set in every case, and a null plot selects
        // the overview.
        market.target(pl, current, state);
        return opened(panels.open(pl, current == null ? "market" : "market-detail"));
    }

    static boolean opened(PanelOpenResult result) {
        // A null result and NONE both mean that nothing was shown.
        return result != null && result != PanelOpenResult.NONE;
    }

    void forget(UUID id) {
        plots.forget(id);
        market.forget(id);
    }

    void clear() {
        plots.clear();
        market.clear();
    }

    void unregister() {
        // The names here must match those in register, or a panel stays registered.
        for (String panel : List.of(
                "plots", "plot", "members", "guests", "market", "market-detail")) {
            try {
                panels.unregister(panel);
            } catch (RuntimeException ignored) {
                // best effort: a failed unregister must not stop the others
            }
        }
        // Per-viewer state is dropped only after every unregister attempt.
        clear();
    }
}
