// Stand-in for Paper's ItemMeta: an item's display name and lore, as Components.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    /** The display name, or null. */
    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    /** A copy of the lore lines, or null. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
