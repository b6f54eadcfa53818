/*
 * Drives the periodic tick on a scripted server and checks what it does to owned plots: an ended
 * rent frees the plot, tells the owner and watchers and puts the snapshot back; auto-renew charges
 * again or frees when money is short; the end warning is sent once per owner; and plots whose
 * owner and members are all away too long are freed. Tests that need time to pass sleep 1100 ms
 * past a one-second span and then run 600 ticks to reach the first tick.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The minute tick (first after 600 ticks, then every 1200): rent ends, auto-renew, warnings and
 * inactive owners. Rents of one second run out while the test sleeps.
 */
class EstatesTickTest {
    @TempDir
    Path dir;

    @Test
    void anEndedRentFreesThePlotTellsOwnerAndWatchersAndRestoresIt() throws Exception {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 1s");
            // The snapshot is taken while 1 64 1 is stone; cobblestone is placed afterwards and is
            // still there once bob has rented.
            String rented = server.run("setblock world 1 64 1 stone", "/estates snapshot farm", "setblock world 1 64 1 cobblestone",
                    "join bob", "money bob 100", "join carol", "carol /estates alerts watch farm",
                    "sign alice 12 65 0 [estate]|farm", "rclick bob 12 65 0", "block world 1 64 1");
            assertTrue(rented.contains("is COBBLESTONE"), rented);
            Thread.sleep(1100);
            // The sign stands outside the plot, which the restore rebuilds as it was.
            String ended = server.run("tick 600", "tick 10", "block world 1 64 1", "block world 12 65 0",
                    "/estates list");
            assertTrue(ended.contains("[bob] Your rent of farm has ended."), ended);
            assertTrue(ended.contains("[carol] Plot farm in world is free for 100.00 coins."), ended);
            assertTrue(ended.contains("block: world 1 64 1 is STONE"), ended);
            assertTrue(ended.contains("front: [Estate] | farm | For rent | 100.00 coins/1s"), ended);
            assertTrue(ended.contains("- farm rent 100.00 coins, free"), ended);
        }
    }

    @Test
    void autoRenewPaysOrFreesWhenTheOwnerCannotPay() throws Exception {
        try (Running server = new Running(dir)) {
            server.plot("rent 10 1s");
            server.make(20, "yard rent 10 1s");
            // bob pays 10 of his 30, cy pays all of her 10, and both switch auto-renew on.
            server.run("join bob", "money bob 30", "join cy", "money cy 10", "sign alice 0 65 0 [estate]|farm",
                    "sign alice 20 65 0 [estate]|yard", "rclick bob 0 65 0", "rclick cy 20 65 0",
                    "bob /estates autorenew farm", "cy /estates autorenew yard");
            Thread.sleep(1100);
            // bob is charged another 10, leaving 10; cy has nothing left, so yard becomes free
            // instead.
            String renewed = server.run("tick 600", "balance bob", "/estates list");
            assertTrue(renewed.contains("[bob] The rent of farm was renewed for 10.00 coins, until "), renewed);
            assertTrue(renewed.contains("bob has 10.00 coins"), renewed);
            assertTrue(renewed.contains("[cy] Your rent of yard has ended."), renewed);
            assertTrue(renewed.contains("- farm rent 10.00 coins, bob\n[console] - yard rent 10.00 coins, free"),
                    renewed);
        }
    }

    @Test
    void theWarningBeforeTheEndComesOncePerOwner() {
        try (Running server = new Running(dir)) {
            // warn-before is 1d, so a rent of one hour is warned about at once.
            server.plot("rent 10 1h");
            server.run("join bob", "money bob 10", "sign alice 0 65 0 [estate]|farm", "rclick bob 0 65 0");
            // The first tick sends the warning; the next, 1200 ticks later, sends none to the same
            // owner.
            String first = server.run("tick 600");
            assertTrue(first.contains("[bob] Your rent of farm ends on "), first);
            assertFalse(server.run("tick 1200").contains("ends on"));
            // A player who comes back can be warned again.
            assertTrue(server.run("quit bob", "join bob", "tick 1200").contains("[bob] Your rent of farm ends on "));
        }
    }

    @Test
    void plotsOfOwnersAndMembersAwayTooLongBecomeFree() throws Exception {
        // The config is written before the server starts, setting free-after to one second.
        Path data = Files.createDirectories(dir.resolve("plugins/VystormEstates"));
        Files.writeString(data.resolve("config.yml"), "inactive-owners:\n  free-after: 1s\n");
        try (Running server = new Running(dir)) {
            server.plot("buy 10");
            server.make(20, "yard buy 10");
            // dan owns farm, erin owns yard with fay as its member, then dan and erin quit.
            server.run("join dan", "money dan 10", "join erin", "money erin 10", "join fay",
                    "sign alice 0 65 0 [estate]|farm", "sign alice 20 65 0 [estate]|yard",
                    "rclick dan 0 65 0", "rclick erin 20 65 0", "erin /estates add fay yard",
                    "quit dan", "quit erin");
            Thread.sleep(1100);
            // fay, a member of yard, is still online and keeps it.
            String list = server.run("tick 600", "/estates list");
            // farm is freed because dan stayed away longer than one second.
            assertTrue(list.contains("- farm buy 10.00 coins, free\n[console] - yard buy 10.00 coins, erin"), list);
        }
    }
}
