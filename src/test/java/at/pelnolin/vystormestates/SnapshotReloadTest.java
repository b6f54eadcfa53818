/*
 * Checks three admin jobs on a live in-process server: block snapshots of a plot with their
 * tick-by-tick restore, rereading config.yml with /estates reload, and the feature switches.
 * Config changes go through edit(), which rewrites the file on disk, so each edit takes effect at
 * the next reload. The restore part also checks three things. The plot cannot be taken
 * mid-restore. Leaving the plot rebuilds it while restore-when-freed is on. A reset leaves it as
 * it is once that switch is off.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Snapshots and restores of a plot's blocks; reading config.yml again; the feature switches. */
class SnapshotReloadTest {
    /**
     * Each test gets a fresh folder, so config.yml starts from the defaults that edit() expects to
     * find.
     */
    @TempDir
    Path dir;

    /** Replaces text in the running server's config.yml, as an admin editing it would. */
    static void edit(Running server, String from, String to) throws Exception {
        Path config = server.data("config.yml");
        String text = Files.readString(config);
        // This fails when the text is absent, so a changed default config cannot turn an edit into
        // a silent no-op.
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replace(from, to));
    }

    @Test
    void snapshotAndRestoreBlockByBlock() throws Exception {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            server.run("setblock world 3 64 3 stone");
            // 38400 blocks = 10 × 10 columns × 384 layers of world height.
            assertTrue(server.run("alice /estates snapshot farm")
                    .contains("Snapshot of farm saved: 38400 blocks"));
            assertTrue(Files.exists(server.data("snapshots/farm.bin")));
            assertTrue(server.run("alice /estates snapshot").contains("Usage: /estates snapshot <plot>"));
            assertTrue(server.run("alice /estates restore nope").contains("There is no plot named 'nope'."));

            // Two changes after the snapshot. The restore must undo both: stone back at 3,64,3 and
            // air back at 4,200,4.
            server.run("setblock world 3 64 3 air", "setblock world 4 200 4 dirt");
            assertTrue(server.run("alice /estates restore farm").contains("Plot farm is being restored"));
            // Taking the plot is refused until the restore is done.
            String refused = server.run("money alice 500", "alice /estates market farm", "act alice buy",
                    "answer alice 1", "answer alice Confirm");
            assertTrue(refused.contains("Plot farm is being restored; please wait."), refused);
            // 8000 blocks a tick from the bottom up: 80 layers of 10×10 each tick.
            assertTrue(server.run("tick 2", "block world 4 200 4").contains("DIRT"));
            assertTrue(server.run("block world 3 64 3").contains("STONE"));
            // Five ticks in all restore 40000 ≥ 38400 blocks, so the restore is done and the plot
            // can be taken again.
            assertTrue(server.run("tick 3", "block world 4 200 4").contains("AIR"));
            String taken = server.run("alice /estates market farm", "act alice buy", "answer alice 1",
                    "answer alice Confirm");
            assertTrue(taken.contains("You rented farm"), taken);

            // Freed while restore-when-freed is on: rebuilt.
            server.run("setblock world 3 64 3 air", "alice /estates leave farm", "answer alice 1", "tick 10");
            // Ten ticks are more than the five a full restore needs.
            assertTrue(server.run("block world 3 64 3").contains("STONE"));
            server.run("switch VystormEstates snapshots.restore-when-freed off", "alice /estates market farm",
                    "act alice buy", "answer alice 1", "answer alice Confirm", "setblock world 3 64 3 air");
            // With restore-when-freed off, the reset frees the plot but leaves the air at 3,64,3.
            assertTrue(server.run("/estates reset farm", "tick 10", "block world 3 64 3").contains("AIR"));

            // A plot over snapshots.max-blocks is refused.
            edit(server, "max-blocks: 500000", "max-blocks: 1000");
            // The lowered cap comes into use through this reload of the edited file.
            server.run("/estates reload");
            assertTrue(server.run("alice /estates snapshot farm")
                    .contains("The plot is too big for a snapshot (at most 1000 blocks)."));
        }
    }

    @Test
    void reloadKeepsTheLastWorkingSettings() throws Exception {
        try (Running server = new Running(dir)) {
            // Sets up the single plot farm, whose greeting alice can set.
            PlotMenuTest.rented(server);
            edit(server, "max-length: 64", "max-length: 10");
            assertTrue(server.run("/estates reload").contains("Reloaded. 1 plots."));
            // The 16-letter greeting is cut to the new 10-letter cap.
            assertTrue(server.run("alice /estates greeting abcdefghijklmnop")
                    .endsWith("Greeting of farm: abcdefghij"));
            // An unclosed flow sequence makes the file invalid YAML.
            edit(server, "plot-menu: true", "plot-menu: [oops");
            String broken = server.run("alice /estates reload");
            assertTrue(broken.contains("[alice] config.yml has a YAML error at line 99, column 1"), broken);
            assertTrue(broken.contains("the settings in use stay as they are"), broken);
            // Still capped at 10, not the default 64, and the plot menu is still on.
            assertTrue(server.run("alice /estates greeting abcdefghijklmnop")
                    .endsWith("Greeting of farm: abcdefghij"));
            assertTrue(server.run("alice /estates menu").contains("=== My plots (1)"));
            edit(server, "plot-menu: [oops", "plot-menu: false");
            String fixed = server.run("/estates reload");
            // Reload sends the command list again, now without menu, since plot-menu is false.
            assertTrue(fixed.contains("Command list sent again to alice: info list"), fixed);
            assertTrue(server.run("alice /estates menu").contains("Unknown sub-command: menu."));
        }
    }

    @Test
    void switchesTurnJobsOffAndHideTheirCommands() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            server.run("join bob nopanels", "bob /estates market farm");
            // The switch writes the value into config.yml and takes effect at once, with no
            // reload.
            String off = server.run("switch VystormEstates border.enabled off");
            assertTrue(off.contains("border.enabled = off written to config.yml"), off);
            // bob's list no longer has "show", the border job's command.
            assertTrue(off.contains("Command list sent again to bob: menu info list market alerts auction add"), off);
            // A chest menu opened before still has the button; it answers feature-off.
            assertTrue(server.run("click bob 22", "tick 1").contains("[bob] That feature is switched off."));
            assertTrue(server.run("bob /estates show farm").contains("Unknown sub-command: show."));
            // Tab completion on an empty argument stops offering show; switching border back on
            // brings it back.
            assertFalse(server.run("tab bob /estates \"\"").contains("show"));
            server.run("switch VystormEstates border.enabled on");
            assertTrue(server.run("tab bob /estates \"\"").contains("show"));
            // plots.enabled takes every other job with it.
            server.run("switch VystormEstates plots.enabled off");
            // Even the bare command is refused once plots.enabled is off.
            assertTrue(server.run("bob /estates").contains("That feature is switched off."));
            assertTrue(server.run("alice /estates list").contains("Unknown sub-command: list."));
        }
    }
}
