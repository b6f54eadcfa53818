// Stand-in for Bukkit's Material: the constants the plug-ins name and those a console run needs,
// each with the few properties the stand-in server reads (block or item, solid, interactable, the
// block data and block state it gets).
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import standin.server.world.StandinData;

public enum Material {
    // Blocks
    AIR(F.BLOCK | F.AIR), CAVE_AIR(F.BLOCK | F.AIR), VOID_AIR(F.BLOCK | F.AIR),
    STONE(F.FULL), COBBLESTONE(F.FULL), DIRT(F.FULL), GRASS_BLOCK(F.FULL), SAND(F.FULL), BEDROCK(F.FULL),
    OAK_PLANKS(F.FULL), OAK_LOG(F.FULL), GLASS(F.FULL), MAGMA_BLOCK(F.FULL), BARRIER(F.FULL), TNT(F.FULL),
    PISTON(F.FULL), STICKY_PISTON(F.FULL),
    OAK_FENCE(F.BLOCK), PLAYER_HEAD(F.BLOCK), GRAY_STAINED_GLASS_PANE(F.BLOCK), BLACK_STAINED_GLASS_PANE(F.BLOCK),
    WATER(F.BLOCK | F.LIQUID), LAVA(F.BLOCK | F.LIQUID),
    CHEST(F.BLOCK | F.USE | F.CONTAINER | F.PAIRS), TRAPPED_CHEST(F.BLOCK | F.USE | F.CONTAINER | F.PAIRS),
    BARREL(F.FULL | F.USE | F.CONTAINER | F.OPEN), FURNACE(F.FULL | F.USE | F.CONTAINER),
    HOPPER(F.BLOCK | F.USE | F.CONTAINER), ENDER_CHEST(F.BLOCK | F.USE), CRAFTING_TABLE(F.FULL | F.USE),
    BELL(F.BLOCK | F.USE),
    OAK_SIGN(F.BLOCK | F.USE | F.SIGN), OAK_WALL_SIGN(F.BLOCK | F.USE | F.SIGN),
    OAK_DOOR(F.BLOCK | F.USE | F.OPEN), IRON_DOOR(F.BLOCK | F.USE | F.OPEN),
    OAK_TRAPDOOR(F.BLOCK | F.USE | F.OPEN), IRON_TRAPDOOR(F.BLOCK | F.USE | F.OPEN),
    OAK_FENCE_GATE(F.BLOCK | F.USE | F.OPEN),
    LEVER(F.BLOCK | F.USE | F.SWITCH), STONE_BUTTON(F.BLOCK | F.USE | F.SWITCH), OAK_BUTTON(F.BLOCK | F.USE | F.SWITCH),
    STONE_PRESSURE_PLATE(F.BLOCK | F.PLATE), OAK_PRESSURE_PLATE(F.BLOCK | F.PLATE),
    // Items
    MAP(0), PAPER(0), ARROW(0), COMPASS(0), GOLD_NUGGET(0), GOLD_INGOT(0), EMERALD(0), BOOK(0), WRITABLE_BOOK(0),
    GLOWSTONE_DUST(0), ENDER_PEARL(0), CLOCK(0), LIME_DYE(0), GRAY_DYE(0), NAME_TAG(0), STICK(0),
    BUCKET(0), WATER_BUCKET(0), LAVA_BUCKET(0), ARMOR_STAND(0), ITEM_FRAME(0), MINECART(0);

    /** Property bits; a holder class, since enum constants may not read the enum's own statics. */
    private static final class F {
        static final int BLOCK = 1, SOLID = 2, FULL = BLOCK | SOLID, USE = 4, AIR = 8, LIQUID = 16, OPEN = 32,
                SWITCH = 64, PLATE = 128, CONTAINER = 256, SIGN = 512, PAIRS = 1024;
    }

    private final int flags;

    Material(int flags) { this.flags = flags; }

    public boolean isBlock() { return (flags & F.BLOCK) != 0; }

    public boolean isAir() { return (flags & F.AIR) != 0; }

    public boolean isInteractable() { return (flags & F.USE) != 0; }

    // The rest are the stand-in's own, read by its block data and block states.
    /** A full, sturdy cube. */
    public boolean isFullCube() { return (flags & F.SOLID) != 0; }

    public boolean isLiquid() { return (flags & F.LIQUID) != 0; }

    public boolean isOpenable() { return (flags & F.OPEN) != 0; }

    public boolean isSwitch() { return (flags & F.SWITCH) != 0; }

    public boolean isPressurePlate() { return (flags & F.PLATE) != 0; }

    public boolean isContainer() { return (flags & F.CONTAINER) != 0; }

    public boolean isSign() { return (flags & F.SIGN) != 0; }

    /** Two of them side by side make a double chest. */
    public boolean pairs() { return (flags & F.PAIRS) != 0; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return StandinData.of(this);
    }

    /** "stone", "STONE" or "minecraft:stone"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key.replace(' ', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
