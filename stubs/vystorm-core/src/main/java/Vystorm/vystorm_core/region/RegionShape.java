// Stand-in for vystorm_core's region shapes: where a region lies.
package Vystorm.vystorm_core.region;

import java.util.UUID;

public sealed interface RegionShape {
    boolean contains(UUID world, int x, int y, int z);

    /** A block box, both corners included. */
    record Box(UUID world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements RegionShape {
        @Override
        public boolean contains(UUID world, int x, int y, int z) {
            return this.world.equals(world) && x >= minX && x <= maxX && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }
}
