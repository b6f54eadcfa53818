// Stand-in for Bukkit's ProjectileSource: what can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {}
