// Stand-in for Bukkit's LivingEntity.
package org.bukkit.entity;

import org.bukkit.block.Block;

public interface LivingEntity extends Entity {
    /** The block the entity looks at within maxDistance, or null. */
    Block getTargetBlockExact(int maxDistance);
}
