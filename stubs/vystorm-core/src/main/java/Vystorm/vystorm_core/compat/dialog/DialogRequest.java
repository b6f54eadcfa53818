// Stand-in for vystorm_core's dialog request: title, body, text inputs and buttons, the check
// that the dialog still applies when answered, and what closing it without an answer does.
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public record DialogRequest(Component title, List<DialogBody> body, List<Input> inputs, List<DialogButton> buttons,
                            Predicate<Player> stillValid, Runnable onClose) {
    /** A one-line text input with its starting text. */
    public record Input(String id, Component label, String initial) {}
}
