/*
 * Callers always work in Adventure Components. A read that falls back converts the legacy string
 * back into a Component with the section-sign serializer. A write that falls back hands the
 * Component to the platform's legacy conversion. So, on servers without the Component API, sign
 * text round-trips through section-coded strings.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.block.sign.SignSide;
import org.bukkit.event.block.SignChangeEvent;

/**
 * The sole place that touches sign lines. The Component methods are tried
 * first; where they are missing at runtime (NoSuchMethodError), the
 * String-based methods are used instead.
 */
@SuppressWarnings("deprecation")
final class SignText {
    private SignText() {}

    static net.kyori.adventure.text.Component line(
            org.bukkit.event.block.SignChangeEvent e, int index) {
        try {
            return e.line(index);
        } catch (NoSuchMethodError absent) {
            String text = e.getLine(index);
            // A missing line stays null rather than becoming an empty Component, so callers must
            // still check for null.
            return text == null ? null
                : net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
                    .legacySection().deserialize(text);
        }
    }

    static void line(Vystorm.vystorm_core.compat.PlatformCompatInterface platform,
            org.bukkit.event.block.SignChangeEvent e, int index, net.kyori.adventure.text.Component value) {
        try {
            e.line(index, value);
        } catch (NoSuchMethodError absent) {
            e.setLine(index, platform.legacy(value));
        }
    }

    /**
     * This works like the event overload, but acts on one side of a placed sign instead of a
     * pending sign change.
     */
    static void line(Vystorm.vystorm_core.compat.PlatformCompatInterface platform,
            org.bukkit.block.sign.SignSide side, int index, net.kyori.adventure.text.Component value) {
        try {
            side.line(index, value);
        } catch (NoSuchMethodError absent) {
            side.setLine(index, platform.legacy(value));
        }
    }

}
