/*
 * Adds a "plot-member" entry to the vystorm_core player menu. The entry lets the viewer add or
 * remove the clicked player as a member of the plot that `here` returns for the viewer. Visibility
 * needs the MEMBERS switch, the use permission and canToggleMember. The icon and the click each
 * look up the plot and its membership again when they run. Because of that, the door material and
 * the chosen action always follow the current member set. A click hands the action to
 * MemberCommand and refreshes the menu.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;

import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Player menu entry for adding or removing a player as member of the current plot. */
final class EstatesMenuEntries {

    private EstatesMenuEntries() {}

    /** Never the owner or the viewer themself; requires plot ownership or bypass. */
    static boolean canToggleMember(Plot plot, UUID viewer, boolean bypass, UUID target) {
        // A null or unowned plot hides the entry. The owner and the viewer themself are excluded
        // even with bypass. For example, owner A and viewer B with bypass targeting C gives true,
        // and without bypass it gives false.
        if (plot == null || !plot.owned() || target.equals(plot.owner)
                || target.equals(viewer)) return false;
        return viewer.equals(plot.owner) || bypass;
    }

    /** Registers the entry: "add X" for players not yet members, "remove X" for members. */
    static void register(EstatesPlugin plugin, API core, Lang lang,
            Function<Player, Plot> here, MemberCommand command) {
        // The click runs the member command with the target's name.
        PlatformCompatInterface platform = core.compat().platform();
        core.gui().playerMenu().register(plugin.owner(),
                PlayerMenuEntry.builder("plot-member").priority(120)
                        .visibleWhen((p, t) -> EstatesPlugin.enabled(plugin, Feature.MEMBERS)
                                && p.hasPermission("vystormestates.use")
                                && canToggleMember(here.apply(p), p.getUniqueId(),
                                        p.hasPermission("vystormestates.bypass"), t.getUniqueId()))
                        .icon((p, t) -> {
                            Plot plot = here.apply(p);
                            // The plot can be gone between the visibility check and rendering, so
                            // a null icon is returned then.
                            if (plot == null) return null;
                            boolean mem = plot.members.contains(t.getUniqueId());
                            // An iron door marks a current member, whose click removes; an oak
                            // door marks a non-member, whose click adds.
                            ItemStack item = new ItemStack(mem ? Material.IRON_DOOR : Material.OAK_DOOR);
                            platform.editMeta(item, m -> {
                                // Italic is forced off only where the lang component does not set
                                // it, in the name and in every lore line.
                                platform.displayName(m, lang.component(p,
                                        mem ? "menu-member-remove" : "menu-member-add",
                                        "player", t.getName(), "name", plot.name)
                                        .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
                                platform.lore(m, lang.lines(p,
                                        mem ? "menu-member-remove-lore" : "menu-member-add-lore",
                                        "player", t.getName(), "name", plot.name).stream()
                                        .map(l -> l.decorationIfAbsent(TextDecoration.ITALIC,
                                                TextDecoration.State.FALSE)).toList());
                            });
                            return item;
                        })
                        .onClick((p, t, type) -> {
                            Plot plot = here.apply(p);
                            // If the viewer no longer stands in a plot, the menu closes and no
                            // command runs.
                            if (plot == null) return PlayerMenu.Result.CLOSE;
                            // The action is chosen from membership at click time, and REFRESH
                            // redraws the entry so the door flips after the change.
                            command.run(p, plot.members.contains(t.getUniqueId()) ? "remove" : "add",
                                    t.getName());
                            return PlayerMenu.Result.REFRESH;
                        }).build());
    }

    @FunctionalInterface
    interface MemberCommand {
        /**
         * Receives the viewer, "add" or "remove", and the target's current name.
         */
        void run(Player sender, String action, String memberName);
    }
}
