// Part of the stand-in server: the item meta behind ItemStack (Paper's lives in the server),
// a plain one and a player head's.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps the lore as an immutable copy and the name as an immutable Component, so the shallow clone
 * can share them; equals needs the same class, so plain and Skull meta never match, and Skull also
 * compares owners.
 */
class StandInMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;

    @Override public boolean hasDisplayName() { return displayName != null; }

    @Override public Component displayName() { return displayName; }

    @Override public void displayName(Component displayName) { this.displayName = displayName; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override
    public StandInMeta clone() {
        try {
            return (StandInMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInMeta meta && other.getClass() == getClass()
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }

    static final class Skull extends StandInMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override public boolean hasOwner() { return owner != null; }

        @Override public OfflinePlayer getOwningPlayer() { return owner; }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override public Skull clone() { return (Skull) super.clone(); }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && Objects.equals(owner, ((Skull) other).owner);
        }

        @Override public int hashCode() { return Objects.hash(super.hashCode(), owner); }
    }
}
