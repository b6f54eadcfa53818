/*
 * Supplies two player/location checks, one for plot creation and one for plot enter messages. They
 * come from area flags registered with vystorm_core when the core supports flags, and from
 * always-true predicates otherwise. load chooses the branch, and only the supported branch reaches
 * Registration.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.function.BiPredicate;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Area flags registered by Vystorm-Estates: plot creation and plot enter messages.
 * Without core support, {@link #NONE} allows everything.
 */
record EstateFlags(
        BiPredicate<Player, Location> create,
        BiPredicate<Player, Location> enterMessages) {

    private static final BiPredicate<Player, Location> ALLOW = (p, loc) -> true;
    static final EstateFlags NONE = new EstateFlags(ALLOW, ALLOW);

    static EstateFlags load(boolean supported, API core, Plugin plugin, Lang lang) {
        // When unsupported, the shared NONE instance is returned, so both checks pass for every
        // player and location.
        return supported ? Registration.register(core, plugin, lang) : NONE;
    }

    private static class Registration {
        static EstateFlags register(API core, Plugin plugin, Lang lang) {
            AreaFlags flags = core.area().flags();
            // Creation is bound to allowedOrTell while enter messages use allowed, so the two
            // checks are answered by different flag methods.
            return new EstateFlags(
                    flag(flags, plugin, lang, "plot-create")::allowedOrTell,
                    flag(flags, plugin, lang, "plot-enter-messages")::allowed);
        }

        private static AreaFlag flag(AreaFlags flags, Plugin plugin, Lang lang, String id) {
            // The lang keys follow the flag id, for example "plot-create" gives
            // "area-flag.plot-create" for the name and "area-flag.plot-create-desc" for the
            // description.
            String key = "area-flag." + id;
            return flags.register(plugin, id, AreaFlag.Kind.PLAYER,
                    lang.ref(key), lang.ref(key + "-desc"));
        }
    }
}
