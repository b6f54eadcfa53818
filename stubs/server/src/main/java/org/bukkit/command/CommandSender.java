// Stand-in for Paper's CommandSender: players and the console; an adventure Audience as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);

    void sendMessage(String... messages);

    @Override
    void sendMessage(Component message);

    String getName();

    Server getServer();
}
