// Stand-in for Bukkit's Villager: a villager, which holds an inventory as Paper's villagers do.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface Villager extends LivingEntity, InventoryHolder {}
