// Stand-in for Paper's PlayerJoinEvent.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * Holds the join message, replaceable through its setter.
 */
public class PlayerJoinEvent extends PlayerEvent {
    private Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public Component joinMessage() { return joinMessage; }

    public void joinMessage(Component joinMessage) { this.joinMessage = joinMessage; }
}
