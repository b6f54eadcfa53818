// Stand-in for vystorm_core's player-menu entry: what a viewer can do to the player they
// clicked, when it shows, its icon and its click.
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Collects an id, a priority, a viewer-and-target visibility test, an icon function and a click
 * handler in a builder, whose unset parts default to always visible, a null icon and a click that
 * returns KEEP; build copies them into final fields.
 */
public final class PlayerMenuEntry {
    @FunctionalInterface
    public interface Click {
        PlayerMenu.Result click(Player viewer, Player target, ClickType type);
    }

    final String id;
    final int priority;
    final BiPredicate<Player, Player> visibleWhen;
    final BiFunction<Player, Player, ItemStack> icon;
    final Click onClick;

    private PlayerMenuEntry(Builder b) {
        id = b.id;
        priority = b.priority;
        visibleWhen = b.visibleWhen;
        icon = b.icon;
        onClick = b.onClick;
    }

    public static Builder builder(String id) { return new Builder(id); }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visibleWhen = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon = (viewer, target) -> null;
        private Click onClick = (viewer, target, type) -> PlayerMenu.Result.KEEP;

        private Builder(String id) { this.id = id; }

        /** Higher comes first. */
        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder visibleWhen(BiPredicate<Player, Player> visible) {
            visibleWhen = visible;
            return this;
        }

        /** Drawn on every showing; null hides the entry that time. */
        public Builder icon(BiFunction<Player, Player, ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder onClick(Click click) {
            onClick = click;
            return this;
        }

        public PlayerMenuEntry build() { return new PlayerMenuEntry(this); }
    }
}
