// Stand-in for Bukkit's Hanging: an entity hanging on a block face (item frames).
package org.bukkit.entity;

public interface Hanging extends Entity {}
