// Stand-in for Bukkit's ItemFrame: an item frame.
package org.bukkit.entity;

public interface ItemFrame extends Hanging {}
