// Stand-in for Bukkit's Minecart: a minecart.
package org.bukkit.entity;

public interface Minecart extends Vehicle {}
