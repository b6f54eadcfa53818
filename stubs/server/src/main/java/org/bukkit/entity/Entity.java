// Stand-in for Paper's Entity: the members every entity of the stand-in world has.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    int getEntityId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    /** Paper: teleports (here at once) and completes with the outcome. */
    default CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    void remove();

    boolean isValid();
}
