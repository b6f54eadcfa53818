/*
 * Runs player actions on bob's plot farm through a running test server and checks the protection
 * by counting lines in the returned output. Each test starts from bobOwnsFarm in its own directory
 * and runs a stranger's tries. It then grants a right or flips a config switch and runs the tries
 * again. ids turns spawn lines into entity numbers for later commands, and count tallies a refusal
 * or result line.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Protection of plot "farm" (0..9 × 0..9), bought by bob; carl is a stranger until given a right. */
class PlotProtectionTest {
    /**
     * Sent on each refused action; counting it gives the number of refusals that were told to the
     * player.
     */
    private static final String DENIED = "[carl action bar] This plot is protected.";

    @TempDir
    Path dir;

    /** The entity ids that spawn lines printed, in order. */
    private static String[] ids(String spawned) {
        // Captures the digits after "#" in each "spawn: <type> #<n>" line in output order, so
        // element i belongs to the i-th spawn command; output with no spawn line gives an empty
        // array.
        Matcher m = Pattern.compile("spawn: \\w+ #(\\d+)").matcher(spawned);
        return m.results().map(r -> r.group(1)).toArray(String[]::new);
    }

    private static int count(String text, String line) {
        // Pattern.quote makes the line literal, its brackets included, and limit -1 keeps trailing
        // empty pieces, so pieces minus one counts every occurrence: "aXbX" split on "X" gives a,
        // b and an empty piece, so 2.
        return text.split(Pattern.quote(line), -1).length - 1;
    }

    @Test
    void buildingAndEntitiesNeedTheBuildRight() {
        try (Running server = PlotSharingTest.bobOwnsFarm(dir)) {
            // Ids in order: 0 armor stand, 1 item frame, 2 villager, 3 cow, 4 minecart, 5 a cow at
            // x 20, outside farm.
            String[] id = ids(server.run("spawn armor_stand world 5 64 5", "spawn item_frame world 5 65 5",
                    "spawn villager world 6 64 5", "spawn cow world 8 64 5", "spawn minecart world 7 64 5",
                    "spawn cow world 20 64 5"));
            // The three setblock lines only prepare blocks, so fourteen tries are carl's, and the
            // hit on the frame, id 1, is the silent one.
            String[] tries = {"setblock world 7 64 2 stone", "setblock world 6 64 2 crafting_table",
                    "setblock world 7 64 3 lava", "bucket carl 7 64 3 fill",
                    "break carl 7 64 2", "place carl 7 65 2 stone", "bucket carl 7 65 2 empty",
                    "rclick carl 6 64 2", "hit carl " + id[0], "use carl " + id[0], "hit carl " + id[2],
                    "use carl " + id[2], "hit carl " + id[3], "use carl " + id[3], "use carl " + id[4],
                    "hit carl " + id[4], "hit carl " + id[1]};
            String stranger = server.run(tries);
            // Every try is refused and told, but the frame's hanging break, which is refused silently.
            assertEquals(13, count(stranger, DENIED), stranger);
            // Since "bucket: cancelled" also contains "bucket: ", subtracting it leaves only the
            // successful bucket lines, so any break, use, damage, removal or bucket success makes
            // the sum non-zero.
            assertEquals(0, count(stranger, " broken") + count(stranger, " used") + count(stranger, " damaged")
                    + count(stranger, " destroyed") + count(stranger, "bucket: ") - count(stranger, "bucket: cancelled"), stranger);
            assertTrue(server.run("hit carl " + id[5]).contains("damaged"), "outside every plot");

            // The container right alone does not build; the build right does all of it.
            server.run("bob /estates role carl container on farm");
            assertTrue(server.run("break carl 7 64 2").contains(DENIED));
            // The lava at 7 64 3 is still there because the earlier fill was refused, and the
            // water goes to 7 66 2, above the stone placed at 7 65 2.
            String builder = server.run("bob /estates role carl build on farm", "break carl 7 64 2",
                    "place carl 7 65 2 stone", "bucket carl 7 66 2 empty", "bucket carl 7 64 3 fill", "rclick carl 6 64 2",
                    "hit carl " + id[0], "use carl " + id[2], "hit carl " + id[3], "hit carl " + id[4],
                    "hit carl " + id[1]);
            assertFalse(builder.contains(DENIED), builder);
            assertTrue(builder.contains("break: STONE at world 7 64 2 broken"), builder);
            assertTrue(builder.contains("bucket: water poured"), builder);
            assertTrue(builder.contains("bucket: LAVA taken"), builder);
            assertTrue(builder.contains("MINECART #" + id[4] + " destroyed"), builder);
            assertTrue(builder.contains("ITEM_FRAME #" + id[1] + " broken"), builder);
        }
    }

    @Test
    void doorsSwitchesAndPlatesNeedOnlyTheVisitorRight() {
        try (Running server = PlotSharingTest.bobOwnsFarm(dir)) {
            server.run("setblock world 3 64 2 oak_door", "setblock world 4 64 2 lever",
                    "setblock world 5 64 2 stone_pressure_plate", "setblock world 2 64 2 chest");
            // The door and the lever give the two refusals; stepping on the plate sends no
            // message, but the plate stays unpressed.
            String stranger = server.run("rclick carl 3 64 2", "rclick carl 4 64 2", "tp carl world 5 64 2");
            assertEquals(2, count(stranger, DENIED), stranger);
            assertTrue(stranger.contains("STONE_PRESSURE_PLATE at 5 64 2 not pressed"), stranger);
            // The two refusals expected here are the chest, which needs container, and the break,
            // which needs build.
            String visitor = server.run("bob /estates role carl visitor on farm", "rclick carl 3 64 2",
                    "rclick carl 4 64 2", "tp carl world 5 64 3", "tp carl world 5 64 2", "open carl 2 64 2",
                    "setblock world 7 64 2 stone", "break carl 7 64 2");
            assertTrue(visitor.contains("OAK_DOOR at world 3 64 2 now open"), visitor);
            assertTrue(visitor.contains("LEVER at world 4 64 2 now on"), visitor);
            assertTrue(visitor.contains("STONE_PRESSURE_PLATE at 5 64 2 pressed"), visitor);
            assertEquals(2, count(visitor, DENIED), visitor);
            // A member has every right, while members are switched on.
            assertTrue(server.run("bob /estates add carl", "open carl 2 64 2").contains("carl opened CHEST"));
            // Carl still holds only the visitor right, so the chest is refused again.
            assertTrue(server.run("switch VystormEstates members.enabled off", "open carl 2 64 2").contains(DENIED));
        }
    }

    @Test
    void containersNeedTheContainerRightOnBothHalves() {
        try (Running server = PlotSharingTest.bobOwnsFarm(dir)) {
            // A double chest across the border: the half outside the plot is closed too.
            String stranger = server.run("setblock world 9 64 5 chest", "setblock world 10 64 5 chest",
                    "setblock world 6 64 2 crafting_table", "spawn villager world 6 64 6",
                    "open carl 10 64 5", "rclick carl 9 64 5");
            // The chest at x 9 is inside farm and its other half at x 10 is outside; opening the
            // outer half and right-clicking the inner one give the two refusals.
            assertEquals(2, count(stranger, DENIED), stranger);
            assertFalse(stranger.contains("carl opened"), stranger);
            String villager = ids(stranger)[0];
            // Opening the outer half now shows the whole double chest; the one refusal below is
            // the crafting table.
            String keeper = server.run("bob /estates role carl container on farm", "open carl 10 64 5",
                    "view carl", "click carl 3", "rclick carl 6 64 2", "use carl " + villager);
            assertTrue(keeper.contains("[carl view] Large Chest (54 slots)"), keeper);
            // The villager, holding an inventory, trades; the crafting table needs build.
            assertTrue(keeper.contains("#" + villager + " used"), keeper);
            assertEquals(1, count(keeper, DENIED), keeper);
            // Items can't be moved once the right is gone, even with the chest still open.
            String taken = server.run("bob /estates role carl container off farm", "click carl 3");
            assertTrue(taken.contains(DENIED), taken);
        }
    }

    @Test
    void bypassUnownedPlotsAndLinkedSigns() {
        try (Running server = PlotSharingTest.bobOwnsFarm(dir)) {
            String signs = server.run("sign alice 1 64 8 [estate]|farm", "sign bob 2 64 8 [estate]|farm",
                    "break bob 1 64 8", "break alice 1 64 8", "perm carl vystormestates.bypass true",
                    "setblock world 7 64 2 stone", "break carl 7 64 2");
            assertTrue(signs.contains("[alice] Sign linked to plot farm."), signs);
            assertTrue(signs.contains("[bob] You may not do that."), signs);
            // The owner may not break the linked sign, an admin may; a bypass passes everywhere.
            assertTrue(signs.contains("[bob action bar] This plot is protected."), signs);
            assertTrue(signs.contains("break: OAK_SIGN at world 1 64 8 broken"), signs);
            assertTrue(signs.contains("break: STONE at world 7 64 2 broken"), signs);

            // Alice marks corners 20 64 0 and 29 64 9 and creates yard, which nobody owns; each
            // break below gets its own stone.
            server.run("perm carl vystormestates.bypass false", "look alice 20 64 0", "alice /estates pos1",
                    "look alice 29 64 9", "alice /estates pos2", "alice /estates create yard rent 10 1d",
                    "setblock world 21 64 1 stone", "setblock world 22 64 1 stone");
            assertTrue(server.run("break carl 21 64 1").contains(DENIED));
            String open = server.run("switch VystormEstates protection.unowned-plots off", "break carl 22 64 1");
            assertTrue(open.contains("break: STONE at world 22 64 1 broken"), open);
        }
    }

    @Test
    void explosionsFluidsAndPistonsStopAtTheBorder() {
        try (Running server = PlotSharingTest.bobOwnsFarm(dir)) {
            // The border lies between x 9 and x 10. The stones straddle it, water at x 9 flows out
            // to x 10 and inward to x 8, and lava at x 12 flows in. The piston at x 8 pushes a
            // stone out across the border, and the one at x 9 pulls on a stone at x 11.
            String kept = server.run("setblock world 9 64 4 stone", "setblock world 10 64 4 stone",
                    "setblock world 11 64 4 stone", "explode world 10 64 4 1", "block world 9 64 4",
                    "setblock world 9 64 3 water", "flow world 9 64 3 10 64 3", "flow world 9 64 3 8 64 3",
                    "setblock world 12 64 3 lava", "flow world 12 64 3 9 64 3",
                    "setblock world 9 64 6 stone", "piston world 8 64 6 east push",
                    "setblock world 11 64 7 stone", "piston world 9 64 7 east pull");
            assertTrue(kept.contains("explode: 2 of 3 blocks removed"), kept);
            assertTrue(kept.contains("block: world 9 64 4 is STONE"), kept);
            assertTrue(kept.contains("flow: WATER flowed to world 8 64 3"), kept);
            assertEquals(2, count(kept, "flow: cancelled"), kept);
            assertEquals(2, count(kept, "piston: cancelled"), kept);

            // The stone at 11 64 4 is set again because the first blast removed it, and x 10 is
            // already gone, so 2 of 2 means x 9 and x 11; the push moves the stone at 9 64 6 that
            // the cancelled push left in place.
            String free = server.run("switch VystormEstates protection.explosions off",
                    "switch VystormEstates protection.fluids-and-pistons off", "setblock world 11 64 4 stone",
                    "explode world 10 64 4 1", "flow world 9 64 3 10 64 3", "piston world 8 64 6 east push");
            assertTrue(free.contains("explode: 2 of 2 blocks removed"), free);
            assertTrue(free.contains("flow: WATER flowed to world 10 64 3"), free);
            assertTrue(free.contains("piston: pushed 1 blocks EAST"), free);
        }
    }
}
