/*
 * Builds vystorm_core online-player pickers for two jobs: picking a guest for a plot and picking a
 * player for an owner management action. Guest picks exclude the owner and current members, and
 * they apply guestChange with the given duration. The two guest overloads share the same pick and
 * differ only in how they are opened. One answers a panel action; the other opens directly and
 * returns to the guests chest at returnPage.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** Online player pickers for plot guests and plot management. */
final class EstatesPicks {

    private EstatesPicks() {}

    static Result guest(EstatesPlugin p, PanelAction action, Plot plot, String duration) {
        // Returns the picker as the Result of the given panel action instead of opening it itself.
        return p.core().gui().pickers().players(action, pick(p, plot, duration));
    }

    static void guest(EstatesPlugin p, Player viewer, Plot plot, String duration, int returnPage) {
        p.core().gui().pickers().players(p.owner(), viewer, pick(p, plot, duration),
                PickReturn.to(v -> PlotMenu.guestsChest(p, v, plot, duration, returnPage)));
    }

    /** Owner management picker: passes the chosen name on, or returns to the plot detail. */
    static void manager(EstatesPlugin p, Player viewer, Plot plot, String titleKey,
                        Consumer<String> selected) {
        // The pick callback and the return callback are separate lambdas, so the chosen name
        // passes between them through this reference. It stays null when nothing was picked.
        AtomicReference<String> chosen = new AtomicReference<>();
        PlayerPick pick = PlayerPick.builder(p.lang().ref(titleKey)).includeSelf(false)
                .filter((from, candidate) -> !candidate.id().equals(plot.owner)).single()
                .onPick((from, picks) -> {
                    if (!picks.chosen().isEmpty()) {
                        chosen.set(picks.chosen().getFirst().name());
                    }
                    return Result.ok();
                }).build();
        p.core().gui().pickers().players(p.owner(), viewer, pick,
                PickReturn.to(v -> {
                    String name = chosen.get();
                    // With no choice the viewer goes back to the plot detail; otherwise the name
                    // goes to selected.
                    if (name == null) PlotMenu.detail(p, v, plot); else selected.accept(name);
                }));
    }

    static PlayerPick pick(EstatesPlugin p, Plot plot, String duration) {
        Lang lang = p.lang();
        return PlayerPick.builder(lang.ref("guest-pick-title"))
                .subtitle(lang.ref("guest-rights-preview"))
                .includeSelf(false)
                .filter((from, candidate) -> !candidate.id().equals(plot.owner)
                        && !plot.members.contains(candidate.id()))
                .single()
                .onPick((from, picks) -> {
                    // An empty pick closes without any change.
                    if (picks.chosen().isEmpty()) return Result.ok();
                    // The right to manage guests is checked again at pick time, and failure
                    // reports the "not-owner" text to the picker.
                    if (!p.mayManageGuests(from, plot)) {
                        return Result.error(lang.plain(from, "not-owner"));
                    }
                    PickedPlayer chosen = picks.chosen().getFirst();
                    p.guestChange(from, plot, chosen.id(), chosen.name(), duration);
                    return Result.ok();
                }).build();
    }
}
