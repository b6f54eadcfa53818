// Stand-in for Bukkit's VehicleDamageEvent: a vehicle is about to take damage.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

public class VehicleDamageEvent extends VehicleEvent implements Cancellable {
    private final Entity attacker;
    private boolean cancelled;

    public VehicleDamageEvent(Vehicle vehicle, Entity attacker, double damage) {
        super(vehicle);
        this.attacker = attacker;
    }

    /** Who did it, or null. */
    public Entity getAttacker() { return attacker; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
