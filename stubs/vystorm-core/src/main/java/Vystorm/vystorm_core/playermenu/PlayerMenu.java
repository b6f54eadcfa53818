// Stand-in for vystorm_core's player menu (what a player sees on clicking another player): the
// entries plug-ins register; `pmenu NAME TARGET` shows the visible ones, `pmenu NAME TARGET
// ENTRY` clicks one (by number or id).
package Vystorm.vystorm_core.playermenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import Vystorm.vystorm_core.Screens;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class PlayerMenu {
    /** After a click: close the menu, draw it again, or leave it as it is. */
    public enum Result { CLOSE, REFRESH, KEEP }

    private record Registered(Plugin owner, PlayerMenuEntry entry) {}

    private record Shown(PlayerMenuEntry entry, ItemStack icon) {}

    private final List<Registered> entries = new CopyOnWriteArrayList<>();

    /** An entry with the same owner and id replaces the earlier one. */
    public void register(Plugin owner, PlayerMenuEntry entry) {
        entries.removeIf(r -> r.owner().getName().equals(owner.getName()) && r.entry().id.equals(entry.id));
        entries.add(new Registered(owner, entry));
    }

    private List<Shown> visible(Player viewer, Player target) {
        List<Shown> shown = new ArrayList<>();
        List<Registered> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingInt((Registered r) -> -r.entry().priority));
        for (Registered r : sorted) {
            if (!r.owner().isEnabled() || !r.entry().visibleWhen.test(viewer, target)) continue;
            ItemStack icon = r.entry().icon.apply(viewer, target);
            if (icon != null) shown.add(new Shown(r.entry(), icon));
        }
        return shown;
    }

    public void show(Player viewer, Player target, String pick) {
        List<Shown> shown = visible(viewer, target);
        if (pick == null) {
            Screens.tell(viewer, "[player menu] " + target.getName() + (shown.isEmpty() ? ": (nothing to do)" : ":"));
            for (int i = 0; i < shown.size(); i++) {
                ItemMeta meta = shown.get(i).icon().getItemMeta();
                Component name = meta == null ? null : meta.displayName();
                Screens.tell(viewer, "  [" + (i + 1) + "] " + (name == null ? shown.get(i).icon().getType().name() : plain(name))
                        + " {" + shown.get(i).entry().id + "}");
                if (meta != null && meta.lore() != null)
                    for (Component line : meta.lore()) Screens.tell(viewer, "      " + plain(line));
            }
            return;
        }
        for (int i = 0; i < shown.size(); i++) {
            PlayerMenuEntry entry = shown.get(i).entry();
            if (!pick.equals(Integer.toString(i + 1)) && !pick.equals(entry.id)) continue;
            Result result = entry.onClick.click(viewer, target, ClickType.LEFT);
            if (result == Result.REFRESH) show(viewer, target, null);
            else if (result == Result.CLOSE) Screens.tell(viewer, "(player menu closed)");
            return;
        }
        Screens.error(viewer, "No entry " + pick + " in the player menu on " + target.getName() + ".");
    }

    private static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }
}
