// Stand-in for Bukkit's Vehicle: an entity that can be ridden.
package org.bukkit.entity;

public interface Vehicle extends Entity {}
