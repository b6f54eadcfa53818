// Part of the vystorm_core stand-in's panels: one open panel of one player. Drawing renders the
// spec anew; `act` uses a widget of the last drawing (what the player saw), asking first for
// buttons with a confirmation; a failed Result is shown to the player.
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import Vystorm.vystorm_core.Screens;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class PanelScreen implements Screens.Screen {
    private final Plugin owner;
    private final String name;
    private final PanelSpec spec;
    private final boolean asDialog;
    private final Map<String, Object> session = new HashMap<>();
    private Render last;

    PanelScreen(Plugin owner, String name, PanelSpec spec, boolean asDialog) {
        this.owner = owner;
        this.name = name;
        this.spec = spec;
        this.asDialog = asDialog;
    }

    @Override
    public void show(Player player) {
        last = draw(player);
        if (last == null) return;
        String mark = asDialog ? "[dialog] " : "[panel " + name + "] ";
        for (String line : last.lines) Screens.tell(player, mark + line);
        Screens.tell(player, "(act " + player.getName() + " WIDGET [VALUE]; close " + player.getName() + ")");
    }

    private Render draw(Player player) {
        try {
            return spec.render.apply(new PanelContext(player, session, owner)).render();
        } catch (RuntimeException failure) {
            owner.getLogger().log(Level.WARNING, "Panel " + name + " could not be drawn", failure);
            Screens.error(player, "This panel could not be shown.");
            return null;
        }
    }

    @Override
    public void act(Player player, List<String> words) {
        if (last == null && (last = draw(player)) == null) return;
        Ui.Widget<?> widget = last.find(words.getFirst());
        if (widget == null) {
            Screens.error(player, "No widget " + words.getFirst() + " on this panel.");
            return;
        }
        String value = String.join(" ", words.subList(1, words.size()));
        if (widget instanceof Ui.Button button && button.confirmTitle != null && !button.disabled) {
            DialogInterface.show(player, new DialogRequest(Component.text(button.confirmTitle),
                    List.of(DialogBody.plainMessage(Component.text(button.confirmText))), List.of(),
                    List.of(new DialogButton(Component.text("Confirm"), (who, answer) -> run(who, widget, value)),
                            new DialogButton(Component.text("Cancel"), (who, answer) -> {})),
                    p -> Screens.panel(p) == this, null));
            return;
        }
        run(player, widget, value);
    }

    private void run(Player player, Ui.Widget<?> widget, String value) {
        PanelAction action = new PanelAction(player, session);
        Result result;
        try {
            result = widget.act(action, value);
        } catch (RuntimeException failure) {
            owner.getLogger().log(Level.WARNING, "Panel " + name + " action failed", failure);
            result = Result.error("That did not work.");
        }
        if (result != null && !result.success()) Screens.error(player, result.message());
        if (action.then != null) {
            if (Screens.dropPanel(player, this)) Screens.tell(player, "(panel " + name + " closed)");
            action.then.accept(player);
        } else if (action.refresh && Screens.panel(player) == this) {
            show(player);
        }
    }
}
