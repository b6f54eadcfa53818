// Stand-in for vystorm_core's panel page: title, subtitle, icon and size, the widget tree and the
// footer buttons; built anew by the panel's render each time it is drawn.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

public final class Panel {
    public enum Size { SMALL, MEDIUM, LARGE }

    final String title;
    String subtitle;
    Ui.Icon icon;
    Size size = Size.MEDIUM;
    final List<Ui.Widget<?>> children = new ArrayList<>();
    final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    public static Panel page(String title) { return new Panel(title); }

    public Panel subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public Panel icon(Ui.Icon icon) {
        this.icon = icon;
        return this;
    }

    public Panel size(Size size) {
        this.size = size;
        return this;
    }

    public Panel child(Ui.Widget<?> child) {
        children.add(child);
        return this;
    }

    public Panel children(Ui.Widget<?>... all) {
        children.addAll(List.of(all));
        return this;
    }

    public Panel footer(Ui.Button... buttons) {
        footer.addAll(List.of(buttons));
        return this;
    }

    /** The page as text lines, its usable widgets numbered from 1 in drawing order. */
    Render render() {
        Render out = new Render();
        out.line(0, "=== " + title + (subtitle == null ? "" : " — " + subtitle) + " ===");
        for (Ui.Widget<?> child : children) child.render(out, 1);
        if (!footer.isEmpty()) {
            List<String> buttons = new ArrayList<>();
            for (Ui.Button b : footer) buttons.add(b.shown(out));
            out.line(0, "--- " + String.join("   ", buttons));
        }
        return out;
    }
}
