/*
 * Lists the systems that can be switched off, each bound to a path inside a features config
 * section. Switches.read turns such a section into the set of disabled features, and anything not
 * set to false counts as on. Lang keys for the description and the label are derived from the
 * constant name. Two Switches snapshots compare equal when they disable the same features.
 */
package at.pelnolin.vystormestates;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Optional systems that can be switched off in the config; each declares its config path.
 */
enum Feature {

    PLOTS("plots.enabled"),
    SIGNS("signs.enabled"),
    PROTECTION("protection.enabled"),
    UNOWNED("protection.unowned-plots"),
    EXPLOSIONS("protection.explosions"),
    FLUIDS("protection.fluids-and-pistons"),
    MEMBERS("members.enabled"),
    GUESTS("guests.enabled"),
    ROLES("roles.enabled"),
    LEAVE("leave.enabled"),
    AUTO_RENEW("auto-renew.enabled"),
    RENT_WARNINGS("rent-warnings.enabled"),
    LIMIT("plot-limit.enabled"),
    TRANSFER("transfer.enabled"),
    BORDER("border.enabled"),
    INFO("info.enabled"),
    ENTER_MESSAGES("enter-messages"),
    GREETINGS("greetings.enabled"),
    PLOT_MENU("plot-menu"),
    RESALE("resale.enabled"),
    RESALE_RENTED("resale.rented-plots"),
    MARKET("market.enabled"),
    MARKET_DISTANCE("market.show-distance"),
    ENTER_BUTTON("market.enter-button"),
    TELEPORT("teleport.enabled"),
    AUCTIONS("auctions.enabled"),
    AUCTION_ANNOUNCE("auctions.announce"),
    ALERTS("alerts.enabled"),
    SNAPSHOTS("snapshots.enabled"),
    RESTORE_WHEN_FREED("snapshots.restore-when-freed"),
    INACTIVE("inactive-owners.enabled"),
    REGIONS("regions.enabled"),
    RANKINGS("rankings.enabled"),
    SETUP_BAR("setup-bar.enabled"),
    HUB("hub.enabled"),
    ADMIN_MENU("admin-menu.enabled"),
    AUTO_GRID("auto-grid.enabled"),
    DETECTION("auto-detect.enabled"),
    EDGES("edges.enabled"),
    HOLOGRAMS("holograms.enabled"),
    /** Switching this at runtime needs a restart. */
    TUTORIAL("tutorial.enabled");

    /**
     * The path is relative to the section that is passed to Switches.read.
     */
    final String path;

    Feature(String path) {
        this.path = path;
    }

    /** The lang key describing this feature. */
    String description() {
        // For example, AUTO_RENEW gives "switches.auto-renew".
        return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The lang key of this feature's menu label. */
    String label() {
        // For example, ENTER_BUTTON gives "switch-names.enter-button".
        return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Whether this feature cannot follow a config reload at runtime. */
    boolean needsRestart() {
        // TUTORIAL is the only feature that needs a restart.
        return this == TUTORIAL;
    }

    /**
     * The set of features one config turns off; a missing entry counts as on.
     */
    static final class Switches {

        /**
         * Only disabled features are stored, so features absent from the set count as on.
         */
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        static Switches read(ConfigurationSection features) {
            Switches s = new Switches();
            // A missing section leaves every feature on.
            if (features != null) {
                for (Feature f : values()) {
                    // With a default of true, a missing path or a non-boolean value keeps the
                    // feature on; only an explicit false turns it off.
                    if (!features.getBoolean(f.path, true)) s.off.add(f);
                }
            }
            return s;
        }

        /** All features on except the listed ones. */
        static Switches without(Feature... disabled) {
            Switches s = new Switches();
            // Listing the same feature twice has no extra effect.
            s.off.addAll(List.of(disabled));
            return s;
        }

        boolean on(Feature f) {
            return !off.contains(f);
        }

        /** A copy of the disabled features. */
        Set<Feature> off() {
            // A fresh set is returned every time, so callers cannot change this object through it.
            return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
        }

        @Override
        public boolean equals(Object other) {
            // Equality depends only on the disabled set, so two reads of identical config are
            // equal.
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}
