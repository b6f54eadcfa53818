// Part of the stand-in Paper server: what a player or the console is sent, printed as plain text
// and marked with who got it.
package standin.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class Text {
    private Text() {}

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A legacy string's text without its section-sign colour codes. */
    static String plain(String legacy) {
        return legacy == null ? "" : plain(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    /** What a click on the chat text runs, as " {click: /command}" after it: the console can't click. */
    static String clicks(Component component) {
        ClickEvent click = component.clickEvent();
        StringBuilder out = new StringBuilder(click == null ? "" : " {click: " + click.value() + "}");
        for (Component child : component.children()) out.append(clicks(child));
        return out.toString();
    }

    /** Prints each line of the text as "[mark] line". */
    static void show(String mark, String text) {
        for (String line : text.split("\n", -1)) Console.print("[" + mark + "] " + line);
    }
}
