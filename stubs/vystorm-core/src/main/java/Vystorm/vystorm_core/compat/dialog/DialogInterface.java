// Stand-in for vystorm_core's dialogs: shown to the player as text lines over any open panel;
// the console verb `answer NAME BUTTON|TEXT` presses a button (label or number) or, for a dialog
// with a text input, sends the text; `close NAME` closes it without an answer.
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import Vystorm.vystorm_core.Screens;
import Vystorm.vystorm_core.lang.LangInterface;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DialogInterface {
    public void open(Plugin plugin, Player player, DialogRequest request) { show(player, request); }

    /** A text prompt; title and text are usually lang refs. onText gets the typed text. */
    public void prompt(Plugin plugin, Player player, String title, String text, String initial,
            Consumer<String> onText, Runnable onClose, Predicate<Player> stillValid) {
        show(player, new DialogRequest(LangInterface.component(title, player),
                List.of(DialogBody.plainMessage(LangInterface.component(text, player))),
                List.of(new DialogRequest.Input("text", Component.text("Text"), initial == null ? "" : initial)),
                List.of(new DialogButton(Component.text("Done"), (who, response) -> onText.accept(response.text("text")))),
                stillValid, onClose));
    }

    /** Opens the dialog for the player, over the open panel (the core's screens use it too). */
    public static void show(Player player, DialogRequest request) {
        Screens.openOverlay(player, new Dialog(request));
    }

    private static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    private record Dialog(DialogRequest request) implements Screens.Screen {
        @Override
        public void show(Player player) {
            Screens.tell(player, "[dialog] " + plain(request.title()));
            for (DialogBody body : request.body())
                for (String line : plain(body.text()).split("\n")) Screens.tell(player, "  " + line);
            for (DialogRequest.Input input : request.inputs())
                Screens.tell(player, "  " + plain(input.label()) + ": [" + input.initial() + "]  (answer "
                        + player.getName() + " TEXT)");
            StringBuilder buttons = new StringBuilder("  ");
            for (int i = 0; i < request.buttons().size(); i++)
                buttons.append("(").append(i + 1).append(") ").append(plain(request.buttons().get(i).label())).append("  ");
            Screens.tell(player, buttons + "(close " + player.getName() + " to cancel)");
        }

        @Override
        public void answer(Player player, String text) {
            if (!request.stillValid().test(player)) {
                Screens.dropOverlay(player, this);
                Screens.error(player, "This dialog no longer applies.");
                return;
            }
            DialogButton pressed = null;
            Map<String, String> texts = Map.of();
            if (!request.inputs().isEmpty() && !request.buttons().isEmpty()) {
                // A dialog with an input: the answer is the text (empty keeps the starting text).
                DialogRequest.Input input = request.inputs().getFirst();
                texts = Map.of(input.id(), text.isEmpty() ? input.initial() : text);
                pressed = request.buttons().getFirst();
            } else {
                for (int i = 0; i < request.buttons().size(); i++) {
                    DialogButton b = request.buttons().get(i);
                    if (text.equals(Integer.toString(i + 1))
                            || plain(b.label()).toLowerCase(Locale.ROOT).equals(text.toLowerCase(Locale.ROOT)))
                        pressed = b;
                }
            }
            if (pressed == null) {
                Screens.error(player, "No button " + text + ".");
                return;
            }
            // Gone before the action runs, so the action may open the next dialog.
            Screens.dropOverlay(player, this);
            pressed.action().run(player, new DialogButton.Response(texts));
        }

        @Override
        public void closed(Player player) {
            if (request.onClose() != null) request.onClose().run();
        }
    }
}
