// Stand-in for Bukkit's Cow: a cow.
package org.bukkit.entity;

public interface Cow extends Animals {}
