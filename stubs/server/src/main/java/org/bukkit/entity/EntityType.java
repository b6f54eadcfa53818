// Stand-in for Bukkit's EntityType: the kinds the stand-in world spawns.
package org.bukkit.entity;

public enum EntityType { ARMOR_STAND, ITEM_FRAME, VILLAGER, MINECART, COW, TNT }
