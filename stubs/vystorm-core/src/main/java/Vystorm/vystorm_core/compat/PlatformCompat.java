// Stand-in for vystorm_core's static platform helpers, for callers without the API at hand.
package Vystorm.vystorm_core.compat;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class PlatformCompat {
    private PlatformCompat() {}

    public static void sendMessage(CommandSender to, Component message) { to.sendMessage(message); }
}
