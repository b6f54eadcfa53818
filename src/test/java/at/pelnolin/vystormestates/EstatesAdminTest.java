/*
 * Exercises the admin subcommands on a scripted server: corner selection, create with its name,
 * overlap, price and height rules, delete and what it clears, setprice and reset, and info and
 * list with their filters. Plots come from server.plot and server.make; the sign and teleport
 * positions in these tests put the plot made with offset 20 at x 20 onward, clear of farm at 0 to
 * 9.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin commands: corners, create, delete, setprice, reset, info and list. */
class EstatesAdminTest {
    @TempDir
    Path dir;

    @Test
    void cornersAreTheBlockLookedAtElseWhereThePlayerStands() {
        // pos1 takes the block alice looks at; after look none, pos2 falls back to where she
        // stands.
        try (Running server = new Running(dir)) {
            String looked = server.run("join alice", "perm alice vystormestates.admin true",
                    "look alice 3 64 4", "alice /estates pos1");
            assertTrue(looked.contains("[alice] Corner 1 set at 3, 64, 4."), looked);
            String standing = server.run("tp alice world 50 70 -5", "look alice none", "alice /estates pos2");
            assertTrue(standing.contains("[alice] Corner 2 set at 50, 70, -5."), standing);
            // The console has no position to take, and bob lacks the admin permission.
            String console = server.run("/estates pos1", "join bob", "bob /estates pos1");
            assertTrue(console.contains("[console] Only players"), console);
            assertTrue(console.contains("[bob] You may not use this command."), console);
        }
    }

    @Test
    void createKeepsItsRules() {
        try (Running server = new Running(dir)) {
            // bob has selected no corners yet, so create stops before checking anything else.
            String first = server.run("join bob", "perm bob vystormestates.admin true",
                    "bob /estates create farm rent 100");
            assertTrue(first.contains("[bob] Set both corners first"), first);
            // Full height by default: from the world's min height -64 to its max height 320 - 1.
            assertTrue(server.plot("rent 100 7d").contains("Plot farm created (10×384×10)."));
            // Corners are inclusive: 0 to 9 gives a width of 10, and -64 to 319 gives the 384
            // blocks of height.
            String info = server.run("/estates info farm");
            assertTrue(info.contains("from 0, -64, 0 to 9, 319, 9"), info);
            // Each create fails on one rule: Farm clashes with farm regardless of case, b@d has a
            // character names may not contain, yard covers the area of farm, and much is no price.
            String wrong = server.run("alice /estates create Farm buy 5", "alice /estates create b@d buy 5",
                    "alice /estates create yard buy 5", "alice /estates create yard buy much");
            assertTrue(wrong.contains("[alice] A plot named farm already exists."), wrong);
            assertTrue(wrong.contains("[alice] Plot names are 1 to 32 characters"), wrong);
            assertTrue(wrong.contains("[alice] That area overlaps plot farm."), wrong);
            assertTrue(wrong.contains("[alice] Usage: /estates create name rent|buy price"), wrong);
            // full-height false keeps the selected heights.
            String flat = server.make(20, "yard buy 50 1d 30d false");
            assertTrue(flat.contains("Plot yard created (10×1×10)."), flat);
            assertTrue(server.run("/estates list").contains("2 plots:"));
        }
    }

    @Test
    void deleteClearsSignsAlertsAndAQueuedRestore() throws Exception {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            // The sign, bob's watch, the snapshot and the queued restore all belong to farm, so
            // the delete below must clear each of them.
            server.run("sign alice 0 65 0 [estate]|farm", "tick 1", "join bob", "money bob 500",
                    "bob /estates alerts watch farm", "/estates snapshot farm", "/estates restore farm");
            // After the delete the sign reads blank on all four lines, and a second delete finds
            // no plot.
            String deleted = server.run("/estates delete farm", "block world 0 65 0", "bob /estates alerts",
                    "/estates delete farm");
            assertTrue(deleted.contains("[console] Plot farm deleted."), deleted);
            assertTrue(deleted.contains("front:  |  |  | "), deleted);
            assertTrue(deleted.contains("[bob] You watch no plots"), deleted);
            assertTrue(deleted.contains("[console] There is no plot named 'farm'."), deleted);
            // alerts.yml is read while the server still runs and no longer names farm.
            assertFalse(Files.readString(server.data("alerts.yml")).contains("farm"));
            // The restore queued for the old plot is gone: a new plot of that name can be rented.
            server.make(0, "farm rent 100 7d");
            // The cleared sign stays waxed, so the new one goes next to it.
            String rented = server.run("sign alice 1 65 0 [estate]|farm", "rclick bob 1 65 0");
            assertTrue(rented.contains("[bob] You rented farm for 100.00 coins"), rented);
        }
    }

    @Test
    void setpriceAndReset() {
        try (Running server = new Running(dir)) {
            server.plot("buy 100");
            // Of the three calls, cheap and the unknown plot nope get the usage reply, while -5 is
            // accepted and clamped to 0.00.
            String prices = server.run("/estates setprice farm cheap", "/estates setprice nope 5",
                    "/estates setprice farm -5");
            assertEquals(2, prices.split("Usage: /estates setprice plot price", -1).length - 1, prices);
            assertTrue(prices.contains("[console] Plot farm now costs 0.00 coins."), prices);
            // Free now: bob takes it without any money.
            String bought = server.run("join bob", "sign alice 0 65 0 [estate]|farm", "rclick bob 0 65 0");
            assertTrue(bought.contains("[bob] You bought farm for 0.00 coins."), bought);
            // The price goes back to 100 and bob holds 30 before the reset.
            server.run("/estates setprice farm 100", "money bob 30");
            // reset frees the plot without paying bob anything, so he keeps exactly 30 and farm is
            // listed as free at its price of 100.
            String reset = server.run("/estates reset farm", "balance bob", "/estates list", "/estates reset nope");
            assertTrue(reset.contains("[console] Plot farm is free again."), reset);
            assertTrue(reset.contains("bob has 30.00 coins"), reset);
            assertTrue(reset.contains("- farm buy 100.00 coins, free"), reset);
            assertTrue(reset.contains("[console] There is no plot named 'nope'."), reset);
        }
    }

    @Test
    void infoByNameOrPositionAndListFilters() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            server.make(20, "yard buy 50");
            // info is asked by name from the console, by position for alice standing at 5 64 5
            // inside farm, for an unknown name, and for alice standing outside any plot.
            String info = server.run("/estates info yard", "tp alice world 5 64 5", "alice /estates info",
                    "/estates info nope", "tp alice world 100 64 100", "alice /estates info");
            assertTrue(info.contains("[console] Plot yard (buy, 10×384×10)"), info);
            assertTrue(info.contains("[alice] Plot farm (rent, 10×384×10)"), info);
            assertTrue(info.contains("[alice] Price: 100.00 coins, period 7d"), info);
            assertTrue(info.contains("[console] There is no plot named 'nope'."), info);
            assertTrue(info.contains("[alice] You are not standing in a plot."), info);
            // bob buys yard for 50 through its sign, so only farm stays free.
            server.run("join bob", "money bob 100", "sign alice 20 65 0 [estate]|yard", "rclick bob 20 65 0");
            String lists = server.run("/estates list", "/estates list free", "bob /estates list mine",
                    "/estates list mine");
            assertTrue(lists.contains("[console] 2 plots:"), lists);
            // The free filter shows farm alone, since yard now belongs to bob.
            assertTrue(lists.contains("[console] 1 plots:\n[console] - farm rent 100.00 coins, free"), lists);
            assertTrue(lists.contains("[bob] 1 plots:\n[bob] - yard buy 50.00 coins, bob"), lists);
            // From the console "mine" matches nothing.
            assertTrue(lists.contains("[console] 0 plots:"), lists);
        }
    }
}
