// Part of the vystorm_core stand-in's panels: a drawn page, its lines and its numbered widgets.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

final class Render {
    final List<String> lines = new ArrayList<>();
    final List<Ui.Widget<?>> targets = new ArrayList<>();

    void line(int depth, String text) { lines.add("  ".repeat(depth) + text); }

    /** The widget's number, given when it is first drawn. */
    int target(Ui.Widget<?> widget) {
        int at = targets.indexOf(widget);
        if (at < 0) {
            targets.add(widget);
            at = targets.size() - 1;
        }
        return at + 1;
    }

    /** By number, then id, then label (ignoring case). */
    Ui.Widget<?> find(String typed) {
        for (int i = 0; i < targets.size(); i++) if (typed.equals(Integer.toString(i + 1))) return targets.get(i);
        for (Ui.Widget<?> w : targets) if (typed.equals(w.id)) return w;
        for (Ui.Widget<?> w : targets) if (w.label() != null && typed.equalsIgnoreCase(w.label())) return w;
        return null;
    }
}
