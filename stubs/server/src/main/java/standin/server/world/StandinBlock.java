// Part of the stand-in Paper server: Block, a view of one position of a stand-in world.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

record StandinBlock(StandinWorld world, int x, int y, int z) implements Block {
    @Override public StandinWorld getWorld() { return world; }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public Material getType() { return world.data(x, y, z).getMaterial(); }

    @Override public void setType(Material type) { setType(type, true); }

    // The stand-in has no physics, so applyPhysics changes nothing.
    @Override public void setType(Material type, boolean applyPhysics) { world.set(x, y, z, type.createBlockData()); }

    @Override public BlockData getBlockData() { return world.data(x, y, z).clone(); }

    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }

    /**
     * applyPhysics is ignored here as well; in Paper, true also updates the neighbouring blocks,
     * so a block that loses its support can break.
     */
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, data); }

    @Override public BlockState getState() { return getState(true); }

    @Override public BlockState getState(boolean useSnapshot) { return StandinState.of(this, useSnapshot); }

    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override public Block getRelative(int modX, int modY, int modZ) { return new StandinBlock(world, x + modX, y + modY, z + modZ); }

    @Override public boolean isEmpty() { return getType().isAir(); }

    @Override public boolean isLiquid() { return getType().isLiquid(); }

    @Override
    public String toString() { return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}"; }
}
