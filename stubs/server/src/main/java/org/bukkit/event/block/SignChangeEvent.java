// Stand-in for Paper's SignChangeEvent: a player writes a sign side; the lines the event ends with
// are written unless it is cancelled.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Keeps the sign side's lines as Components in its own list, with the legacy getLine and setLine
 * converting through section-sign serialization, and a plain cancel flag.
 */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancel;

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventure$lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = new ArrayList<>(adventure$lines);
        this.side = side;
    }

    public Player getPlayer() { return player; }

    public List<Component> lines() { return lines; }

    public Component line(int index) { return lines.get(index); }

    public void line(int index, Component line) { lines.set(index, line); }

    @Deprecated
    public String getLine(int index) {
        Component line = lines.get(index);
        return line == null ? null : LegacyComponentSerializer.legacySection().serialize(line);
    }

    @Deprecated
    public void setLine(int index, String line) {
        lines.set(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line));
    }

    public Side getSide() { return side; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
