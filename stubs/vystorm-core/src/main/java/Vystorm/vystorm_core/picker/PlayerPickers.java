// Stand-in for vystorm_core's player pickers: the online players the pick allows, shown to the
// viewer as text; `answer NAME PLAYER[,PLAYER...]` picks, `close NAME` picks no one. Then the
// pick's onPick runs, and the viewer returns (to the panel, or where the PickReturn says).
package Vystorm.vystorm_core.picker;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import Vystorm.vystorm_core.Screens;
import Vystorm.vystorm_core.lang.LangInterface;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlayerPickers {
    /** From a panel action: the panel stays open under the picker and is drawn again after it. */
    public Result players(PanelAction action, PlayerPick pick) {
        Screens.openOverlay(action.player(), new Picker(pick, viewer -> {
            Screens.Screen panel = Screens.panel(viewer);
            if (panel != null) panel.show(viewer);
        }));
        return Result.ok();
    }

    public void players(Plugin owner, Player viewer, PlayerPick pick, PickReturn back) {
        Screens.openOverlay(viewer, new Picker(pick, back.target()));
    }

    private record Picker(PlayerPick pick, Consumer<Player> back) implements Screens.Screen {
        List<PickedPlayer> candidates(Player viewer) {
            List<PickedPlayer> out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!pick.includeSelf && p.getUniqueId().equals(viewer.getUniqueId())) continue;
                PickedPlayer candidate = new PickedPlayer(p.getUniqueId(), p.getName());
                if (pick.filter.test(viewer, candidate)) out.add(candidate);
            }
            out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
            return out;
        }

        @Override
        public void show(Player viewer) {
            Screens.tell(viewer, "[picker] " + LangInterface.text(pick.title, viewer)
                    + (pick.subtitle == null ? "" : " — " + LangInterface.text(pick.subtitle, viewer)));
            List<PickedPlayer> all = candidates(viewer);
            Screens.tell(viewer, "  " + (all.isEmpty() ? "(no one to pick)"
                    : String.join(", ", all.stream().map(PickedPlayer::name).toList())));
            Screens.tell(viewer, "  (answer " + viewer.getName() + (pick.single ? " PLAYER" : " PLAYER[,PLAYER...]")
                    + "; close " + viewer.getName() + " to pick no one)");
        }

        @Override
        public void answer(Player viewer, String text) {
            List<PickedPlayer> all = candidates(viewer), chosen = new ArrayList<>();
            for (String name : text.split("[,\\s]+")) {
                if (name.isEmpty()) continue;
                PickedPlayer found = all.stream().filter(c -> c.name().equalsIgnoreCase(name)).findFirst().orElse(null);
                if (found == null) {
                    Screens.error(viewer, name + " can't be picked here.");
                    return;
                }
                if (!chosen.contains(found)) chosen.add(found);
            }
            if (chosen.isEmpty() || pick.single && chosen.size() > 1) {
                Screens.error(viewer, pick.single ? "Pick one player." : "Pick at least one player.");
                return;
            }
            if (Screens.dropOverlay(viewer, this)) done(viewer, chosen);
        }

        @Override
        public void closed(Player viewer) { done(viewer, List.of()); }

        private void done(Player viewer, List<PickedPlayer> chosen) {
            Result result = pick.onPick.apply(viewer, new PlayerPick.Picks(List.copyOf(chosen)));
            if (result != null && !result.success()) Screens.error(viewer, result.message());
            back.accept(viewer);
        }
    }
}
