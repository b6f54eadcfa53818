// Stand-in for vystorm_core's player picker declaration: title, which online players are
// candidates, one or several, and what picking does.
package Vystorm.vystorm_core.picker;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import Vystorm.vystorm_core.panel.Result;

import org.bukkit.entity.Player;

public final class PlayerPick {
    /** The chosen players; empty when the picker was closed without a choice. */
    public record Picks(List<PickedPlayer> chosen) {}

    final String title;
    final String subtitle;
    final boolean includeSelf;
    final BiPredicate<Player, PickedPlayer> filter;
    final boolean single;
    final BiFunction<Player, Picks, Result> onPick;

    private PlayerPick(Builder b) {
        title = b.title;
        subtitle = b.subtitle;
        includeSelf = b.includeSelf;
        filter = b.filter;
        single = b.single;
        onPick = b.onPick;
    }

    /** The title is usually a lang ref. */
    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private String subtitle;
        private boolean includeSelf = true;
        private BiPredicate<Player, PickedPlayer> filter = (from, candidate) -> true;
        private boolean single;
        private BiFunction<Player, Picks, Result> onPick = (from, picks) -> Result.ok();

        private Builder(String title) { this.title = title; }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder includeSelf(boolean include) {
            includeSelf = include;
            return this;
        }

        /** Asked for each online player (the picker's viewer first) when the list is shown and on picking. */
        public Builder filter(BiPredicate<Player, PickedPlayer> filter) {
            this.filter = filter;
            return this;
        }

        public Builder single() {
            single = true;
            return this;
        }

        public Builder onPick(BiFunction<Player, Picks, Result> onPick) {
            this.onPick = onPick;
            return this;
        }

        public PlayerPick build() { return new PlayerPick(this); }
    }
}
