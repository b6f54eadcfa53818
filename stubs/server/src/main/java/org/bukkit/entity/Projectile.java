// Stand-in for Bukkit's Projectile: something shot, and who shot it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    /** The shooter, or null. */
    ProjectileSource getShooter();
}
