// Stand-in for vystorm_core's picker return: where the player goes once the picker is done.
package Vystorm.vystorm_core.picker;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public record PickReturn(Consumer<Player> target) {
    public static PickReturn to(Consumer<Player> target) { return new PickReturn(target); }
}
