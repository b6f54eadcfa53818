// Stand-in for vystorm_core's dialog body part: a text shown in a dialog.
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public record DialogBody(Component text) {
    public static DialogBody plainMessage(Component text) { return new DialogBody(text); }
}
