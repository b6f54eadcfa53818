// Stand-in for vystorm_core's screen manager: per player, the open panel and, on top of it, an
// open dialog or player picker. The stand-in server shows them as text; the console verbs view,
// act, answer and close reach them.
package Vystorm.vystorm_core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public final class Screens {
    /** One open screen: shows itself as text and takes console input. */
    public interface Screen {
        void show(Player player);

        /** Console `act`: a widget and its value; only panels take it. */
        default void act(Player player, List<String> words) { tell(player, "This screen has no widgets."); }

        /** Console `answer`: a button or typed text; only dialogs and pickers take it. */
        default void answer(Player player, String text) { tell(player, "This screen takes no answer."); }

        /** Closed by the player (console `close`), not by an answer. */
        default void closed(Player player) {}
    }

    private static final Map<UUID, Screen> PANELS = new HashMap<>();
    private static final Map<UUID, Screen> OVERLAYS = new HashMap<>();

    private Screens() {}

    /** A new panel replaces the open one and any dialog over it, as on a client. */
    public static void openPanel(Player player, Screen panel) {
        OVERLAYS.remove(player.getUniqueId());
        PANELS.put(player.getUniqueId(), panel);
        panel.show(player);
    }

    /** A dialog or picker over whatever panel is open; it replaces an earlier one. */
    public static void openOverlay(Player player, Screen overlay) {
        OVERLAYS.put(player.getUniqueId(), overlay);
        overlay.show(player);
    }

    public static Screen panel(Player player) { return PANELS.get(player.getUniqueId()); }

    public static Screen overlay(Player player) { return OVERLAYS.get(player.getUniqueId()); }

    /** Removes the overlay if it is still this one; answered screens leave without closed(). */
    public static boolean dropOverlay(Player player, Screen overlay) {
        return OVERLAYS.remove(player.getUniqueId(), overlay);
    }

    public static boolean dropPanel(Player player, Screen panel) {
        return PANELS.remove(player.getUniqueId(), panel);
    }

    /** Console `close`: the top screen first; its closed() runs after it is gone. */
    static boolean close(Player player) {
        Screen top = OVERLAYS.remove(player.getUniqueId());
        if (top == null) top = PANELS.remove(player.getUniqueId());
        if (top == null) return false;
        tell(player, "(closed)");
        top.closed(player);
        return true;
    }

    static boolean view(Player player) {
        Screen panel = panel(player), top = overlay(player);
        if (panel == null && top == null) return false;
        if (panel != null) panel.show(player);
        if (top != null) top.show(player);
        return true;
    }

    /** The core stops: no screen outlives it (a server started again in one process starts clean). */
    static void clear() {
        PANELS.clear();
        OVERLAYS.clear();
    }

    static void forget(Player player) {
        PANELS.remove(player.getUniqueId());
        OVERLAYS.remove(player.getUniqueId());
    }

    /** A line to the player, shown by the server as `[name] text`. */
    public static void tell(Player player, String text) { player.sendMessage(Component.text(text)); }

    public static void error(Player player, String text) {
        player.sendMessage(Component.text("✖ " + text, NamedTextColor.RED));
    }
}
