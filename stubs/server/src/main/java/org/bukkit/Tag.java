// Stand-in for Bukkit's Tag: a named set of materials.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T> {
    /**
     * Only the two plates Material here defines.
     */
    Tag<Material> PRESSURE_PLATES = new Materials("pressure_plates", EnumSet.of(
            Material.STONE_PRESSURE_PLATE, Material.OAK_PRESSURE_PLATE));

    boolean isTagged(T item);

    record Materials(String name, Set<Material> values) implements Tag<Material> {
        @Override public boolean isTagged(Material item) { return values.contains(item); }
    }
}
