// Stand-in for vystorm_core's dialog button: its label and what pressing it does with the
// dialog's inputs.
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public record DialogButton(Component label, Action action) {
    @FunctionalInterface
    public interface Action {
        void run(Player who, Response response);
    }

    /** The texts typed into the dialog's inputs, by input id. */
    public record Response(Map<String, String> texts) {
        public String text(String id) { return texts.getOrDefault(id, ""); }
    }
}
