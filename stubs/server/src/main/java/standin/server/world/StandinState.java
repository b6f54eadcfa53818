// Part of the stand-in Paper server: block states. A plain block's state is its data; a sign's
// adds its two sides and the waxed flag, a container's its inventory (the block entity, Tile).
// A snapshot state holds copies that update() writes back; a live one (getState(false)) works on
// the block entity itself. A container's inventory is always the live one.
package standin.server.world;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

class StandinState implements BlockState {
    final StandinBlock block;
    final BlockData data;

    StandinState(StandinBlock block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    static BlockState of(StandinBlock block, boolean snapshot) {
        StandinWorld world = block.world();
        BlockData data = block.getBlockData();
        Material type = data.getMaterial();
        if (!type.isSign() && !type.isContainer()) return new StandinState(block, data);
        Tile tile = world.tile(block.x(), block.y(), block.z());
        if (tile == null) {
            tile = type.isSign() ? new SignTile() : new ContainerTile();
            world.setTile(block.x(), block.y(), block.z(), tile);
        }
        if (tile instanceof SignTile sign) return new SignState(block, data, snapshot ? sign.copy() : sign);
        ContainerState state = new ContainerState(block, data, (ContainerTile) tile);
        // Every container gets 27 slots; in Paper the size follows the kind, such as five slots
        // for a hopper and nine for a dispenser.
        if (state.tile.inventory == null) state.tile.inventory = Bukkit.createInventory(state, 27, Component.text(title(type)));
        return state;
    }

    /** "TRAPPED_CHEST" gives "Trapped Chest". */
    static String title(Material type) {
        StringBuilder title = new StringBuilder();
        for (String word : type.name().split("_"))
            title.append(title.isEmpty() ? "" : " ").append(word.charAt(0)).append(word.substring(1).toLowerCase());
        return title.toString();
    }

    @Override public Block getBlock() { return block; }

    @Override public int getX() { return block.x(); }

    @Override public int getY() { return block.y(); }

    @Override public int getZ() { return block.z(); }

    @Override public Material getType() { return data.getMaterial(); }

    @Override public BlockData getBlockData() { return data.clone(); }

    @Override public boolean update() { return update(false, true); }

    @Override public boolean update(boolean force) { return update(force, true); }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != getType()) return false;
        // applyPhysics is ignored; in Paper, true makes the neighbouring blocks update.
        block.world().set(block.x(), block.y(), block.z(), data);
        writeTile();
        return true;
    }

    void writeTile() {}

    @Override public String toString() { return getClass().getSimpleName() + "{" + block + "}"; }

    /** A block entity. */
    interface Tile {}

    static final class SignTile implements Tile {
        final Lines[] sides = {new Lines(), new Lines()};
        boolean waxed;

        SignTile copy() {
            SignTile copy = new SignTile();
            for (int i = 0; i < 2; i++) copy.sides[i].lines = sides[i].lines.clone();
            copy.waxed = waxed;
            return copy;
        }
    }

    /** One side of a sign: four lines. */
    static final class Lines implements SignSide {
        Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

        @Override public List<Component> lines() { return List.of(lines); }

        @Override public Component line(int index) { return lines[index]; }

        @Override public void line(int index, Component line) { lines[index] = line == null ? Component.empty() : line; }

        @Override public String[] getLines() { return Arrays.stream(lines).map(LegacyComponentSerializer.legacySection()::serialize).toArray(String[]::new); }

        @Override public void setLine(int index, String line) {
            lines[index] = line == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(line);
        }
    }

    static final class SignState extends StandinState implements Sign {
        private final SignTile tile;

        SignState(StandinBlock block, BlockData data, SignTile tile) {
            super(block, data);
            this.tile = tile;
        }

        @Override public SignSide getSide(Side side) { return tile.sides[side.ordinal()]; }

        @Override public boolean isWaxed() { return tile.waxed; }

        @Override public void setWaxed(boolean waxed) { tile.waxed = waxed; }

        @Override void writeTile() { block.world().setTile(block.x(), block.y(), block.z(), tile.copy()); }
    }

    static final class ContainerTile implements Tile {
        Inventory inventory;
    }

    static final class ContainerState extends StandinState implements Container {
        final ContainerTile tile;

        ContainerState(StandinBlock block, BlockData data, ContainerTile tile) {
            super(block, data);
            this.tile = tile;
        }

        /** A chest beside a chest of the same kind gives the double chest's inventory. */
        @Override
        public Inventory getInventory() {
            // Pairing here goes by any adjacent block of the same material, checked west, east,
            // north, then south; in Paper it follows the chest's own type property, so two chests
            // side by side can stay single.
            if (getType().pairs()) {
                for (BlockFace face : List.of(BlockFace.WEST, BlockFace.EAST, BlockFace.NORTH, BlockFace.SOUTH)) {
                    StandinBlock other = (StandinBlock) block.getRelative(face);
                    if (other.getType() == getType()) {
                        ContainerState half = (ContainerState) other.getState(false);
                        // The half with the lower X (or Z) is the left one.
                        boolean left = face == BlockFace.EAST || face == BlockFace.SOUTH;
                        return new DoubleInventory(left ? this : half, left ? half : this);
                    }
                }
            }
            return tile.inventory;
        }

        /**
         * Paper gives a copy here that update() writes back; this stub hands out the live
         * inventory, so changes show at once without update().
         */
        @Override public Inventory getSnapshotInventory() { return tile.inventory; }

        @Override void writeTile() { block.world().setTile(block.x(), block.y(), block.z(), tile); }
    }
}
