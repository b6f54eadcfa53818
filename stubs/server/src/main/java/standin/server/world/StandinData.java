// Part of the stand-in Paper server: its block data. A block's data is its material plus the one
// state property the stand-in models: open for doors, trapdoors, gates and barrels, powered for
// levers, buttons and pressure plates.
package standin.server.world;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Switch;

public class StandinData implements BlockData {
    private static final Pattern FORM = Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(?:\\[([a-z_]+=[a-z0-9_]+(?:,[a-z_]+=[a-z0-9_]+)*)?])?");

    final Material material;

    StandinData(Material material) { this.material = material; }

    /** Fresh data of a block material, its property off. */
    public static BlockData of(Material material) {
        if (material.isOpenable()) return new Opening(material);
        if (material.isSwitch()) return new Switching(material);
        if (material.isPressurePlate()) return new Powered(material);
        return new StandinData(material);
    }

    /** Reads what getAsString writes, as Bukkit.createBlockData does; IllegalArgumentException if bad. */
    public static BlockData parse(String text) {
        Matcher m = FORM.matcher(text.strip().toLowerCase(Locale.ROOT));
        Material material = m.matches() ? Material.matchMaterial(m.group(1)) : null;
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        BlockData data = of(material);
        if (m.group(2) != null) {
            for (String pair : m.group(2).split(",")) {
                String[] kv = pair.split("=");
                // Any property other than the one modeled is refused, so data that Paper accepts,
                // such as a door given facing=east, throws here.
                if (!(data instanceof Toggled toggled) || !kv[0].equals(toggled.property)
                        || !kv[1].equals("true") && !kv[1].equals("false"))
                    throw new IllegalArgumentException("Could not parse data: " + text);
                toggled.on = kv[1].equals("true");
            }
        }
        return data;
    }

    @Override public Material getMaterial() { return material; }

    /**
     * Paper writes every state property of the block, such as a door's facing, half, hinge, open
     * and powered; this stub writes only the material's key here and, through Toggled, its one
     * modeled property.
     */
    @Override public String getAsString() { return material.getKey().asString(); }

    /** Only full cubes are sturdy, and on every face. */
    @Override public boolean isFaceSturdy(BlockFace face, BlockSupport support) { return material.isFullCube(); }

    @Override
    public StandinData clone() {
        try { return (StandinData) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object o) { return o instanceof StandinData d && getAsString().equals(d.getAsString()); }

    @Override public int hashCode() { return getAsString().hashCode(); }

    @Override public String toString() { return "BlockData{" + getAsString() + "}"; }

    /** Data with one true/false property. */
    static class Toggled extends StandinData {
        final String property;
        boolean on;

        Toggled(Material material, String property) { super(material); this.property = property; }

        @Override public String getAsString() { return super.getAsString() + "[" + property + "=" + on + "]"; }
    }

    static final class Opening extends Toggled implements Openable {
        Opening(Material material) { super(material, "open"); }

        @Override public boolean isOpen() { return on; }

        @Override public void setOpen(boolean open) { on = open; }
    }

    static class Powered extends Toggled implements Powerable {
        Powered(Material material) { super(material, "powered"); }

        @Override public boolean isPowered() { return on; }

        @Override public void setPowered(boolean powered) { on = powered; }
    }

    static final class Switching extends Powered implements Switch {
        Switching(Material material) { super(material); }
    }
}
