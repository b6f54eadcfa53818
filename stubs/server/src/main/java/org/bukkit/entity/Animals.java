// Stand-in for Bukkit's Animals: an animal.
package org.bukkit.entity;

public interface Animals extends LivingEntity {}
