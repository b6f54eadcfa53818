// Stand-in for Paper's SignSide: four lines as Components, with Bukkit's legacy String access.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SignSide {
    List<Component> lines();

    Component line(int index);

    void line(int index, Component line);

    /** The lines in legacy section-sign form. */
    @Deprecated
    String[] getLines();

    @Deprecated
    void setLine(int index, String line);
}
