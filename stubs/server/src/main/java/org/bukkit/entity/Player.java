// Stand-in for Paper's Player: an online player of the stand-in server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    @Override
    void sendActionBar(Component message);

    boolean performCommand(String command);

    boolean isSneaking();

    void setSneaking(boolean sneak);
}
