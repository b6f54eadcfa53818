// Stand-in for vystorm_core's main menu (/vmenu): the entries plug-ins register, either directly
// or through a panel spec's menu(...); listed and opened per player as text.
package Vystorm.vystorm_core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import Vystorm.vystorm_core.lang.LangInterface;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MainMenu {
    public record Entry(Plugin owner, String id, String title, Material icon, Predicate<Player> visible,
                        Consumer<Player> open, String group, String description) {}

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private MainMenu() {}

    /** A second entry with the same owner and id replaces the first. */
    public static synchronized void add(Entry entry) {
        ENTRIES.removeIf(e -> e.owner().equals(entry.owner()) && e.id().equals(entry.id()));
        ENTRIES.add(entry);
    }

    public static synchronized void remove(Plugin owner, String id) {
        ENTRIES.removeIf(e -> e.owner().equals(owner) && e.id().equals(id));
    }

    static synchronized void clear() { ENTRIES.clear(); }

    static synchronized List<Entry> visible(Player player) {
        List<Entry> shown = new ArrayList<>();
        for (Entry e : ENTRIES) if (e.owner().isEnabled() && e.visible().test(player)) shown.add(e);
        shown.sort((a, b) -> a.group().compareTo(b.group()));
        return shown;
    }

    /** /vmenu: lists the entries; /vmenu ENTRY (id, title or number) opens one. */
    static void show(Player player, String pick) {
        List<Entry> shown = visible(player);
        if (pick == null) {
            Screens.tell(player, "Main menu:" + (shown.isEmpty() ? " (nothing here)" : ""));
            for (int i = 0; i < shown.size(); i++) {
                Entry e = shown.get(i);
                Screens.tell(player, "  " + (i + 1) + ". " + e.id() + " [" + e.group() + "] "
                        + LangInterface.text(e.title(), player) + " — "
                        + LangInterface.text(e.description(), player));
            }
            return;
        }
        for (int i = 0; i < shown.size(); i++) {
            Entry e = shown.get(i);
            if (e.id().equalsIgnoreCase(pick) || pick.equals(Integer.toString(i + 1))
                    || LangInterface.text(e.title(), player).toLowerCase(Locale.ROOT).equals(pick.toLowerCase(Locale.ROOT))) {
                e.open().accept(player);
                return;
            }
        }
        Screens.error(player, "No menu entry " + pick);
    }
}
