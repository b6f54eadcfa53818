/*
 * Runs the plugin's renting and buying commands against a scripted server and checks the chat,
 * sign and balance text it prints. Each test opens a fresh Running on its own temp directory,
 * seeds farm and yard through twoPlots, then feeds command strings to run and asserts on the
 * returned output. The balance checks follow bob's coins from the 1000 he is given, so each
 * expected sum can be traced through the clicks before it. The transfer test also reads
 * estates.yml after the server is closed.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Renting and buying: the plot limit, extend, auto-renew, leave and sell, transfer. */
class EstatesTradeTest {
    /**
     * JUnit gives every test a new directory, so plots, permissions and balances from one test
     * never carry into the next.
     */
    @TempDir
    Path dir;

    /** alice's plots farm (rent 100 1d, max 2d) and yard (buy 200), each with a sign at x 65 0. */
    private static void twoPlots(Running server) {
        server.plot("rent 100 1d 2d");
        server.make(20, "yard buy 200");
        // Both signs belong to alice and sit at the plots' x (0 and 20), so the rclick lines below
        // rent farm and buy yard; bob's 1000 coins are the start of every balance check.
        server.run("sign alice 0 65 0 [estate]|farm", "sign alice 20 65 0 [estate]|yard", "join bob",
                "money bob 1000");
    }

    @Test
    void theHighestLimitPermissionWinsElsePlotsPerPlayer() {
        try (Running server = new Running(dir)) {
            twoPlots(server);
            // barn (x 40) and shed (x 60) each cost 10 per day, which gives bob four plots to try
            // against limits of 2 and 3.
            server.make(40, "barn rent 10 1d");
            server.make(60, "shed rent 10 1d");
            server.run("sign alice 40 65 0 [estate]|barn", "sign alice 60 65 0 [estate]|shed");
            // With limit.1 and limit.2 both granted the refusal names 2: farm and yard pass, and
            // barn is the one turned away.
            String limited = server.run("perm bob vystormestates.limit.1 true",
                    "perm bob vystormestates.limit.2 true", "rclick bob 0 65 0", "rclick bob 20 65 0",
                    "rclick bob 40 65 0", "balance bob");
            assertTrue(limited.contains("[bob] You already own as many plots as you may (2)."), limited);
            // 1000 − 100 rent − 200 purchase = 700, so the refused barn charged nothing.
            assertTrue(limited.contains("bob has 700.00 coins"), limited);
            // Without a limit permission plots-per-player (3) counts.
            String plain = server.run("perm bob vystormestates.limit.1 false",
                    "perm bob vystormestates.limit.2 false", "rclick bob 40 65 0", "rclick bob 60 65 0");
            // bob already holds farm and yard, so barn is his third plot and allowed, and shed is
            // the fourth and refused.
            assertTrue(plain.contains("[bob] You rented barn for 10.00 coins"), plain);
            assertTrue(plain.contains("[bob] You already own as many plots as you may (3)."), plain);
        }
    }

    @Test
    void extendStopsAtMaxAheadAndAutorenewToggles() {
        try (Running server = new Running(dir)) {
            twoPlots(server);
            // bob rents farm for 100 and buys yard for 200, leaving 700; cy joins with no rights
            // on any plot.
            server.run("rclick bob 0 65 0", "rclick bob 20 65 0", "join cy");
            String extend = server.run("bob /estates extend farm", "bob /estates extend farm",
                    "bob /estates extend yard", "bob /estates extend nope", "cy /estates extend farm",
                    "balance bob");
            assertTrue(extend.contains("[bob] You paid 100.00 coins; farm is yours until "), extend);
            // farm's maximum ahead is 2d, so the first extend to two days passes and the second,
            // which would reach three, is refused.
            assertTrue(extend.contains("[bob] The rent cannot be paid that far ahead."), extend);
            assertTrue(extend.contains("[bob] That plot is bought, not rented."), extend);
            assertTrue(extend.contains("[bob] There is no plot named 'nope'."), extend);
            assertTrue(extend.contains("[cy] You do not manage this plot."), extend);
            // 700 − 100 for the one successful extend = 600; the four refused extends cost
            // nothing.
            assertTrue(extend.contains("bob has 600.00 coins"), extend);
            // The same command switches auto-renew on and then off again; yard is refused because
            // it is bought.
            String renew = server.run("bob /estates autorenew farm", "bob /estates autorenew farm",
                    "bob /estates autorenew yard");
            assertTrue(renew.contains("[bob] Auto-renew for farm is on (100.00 coins each period)."), renew);
            assertTrue(renew.contains("[bob] Auto-renew for farm is off."), renew);
            assertTrue(renew.contains("[bob] That plot is bought, not rented."), renew);
        }
    }

    @Test
    void leaveAndSellPayTheRefundShareAndFreeThePlot() {
        try (Running server = new Running(dir)) {
            twoPlots(server);
            // Prices changed after paying: the refund follows what bob paid.
            server.run("rclick bob 0 65 0", "rclick bob 20 65 0", "/estates setprice farm 1000",
                    "/estates setprice yard 20");
            // Half of the unused day of rent, and half of the bought price.
            String left = server.run("bob /estates leave farm", "bob /estates sell yard", "balance bob",
                    "bob /estates leave farm", "/estates list", "block world 0 65 0");
            // 50 is half of the 100 bob paid for the day, not half of the new price of 1000.
            assertTrue(left.contains("[bob] You gave up farm and got 50.00 coins back."), left);
            // 100 is half of the 200 paid for yard, not of the later price of 20.
            assertTrue(left.contains("[bob] You gave up yard and got 100.00 coins back."), left);
            // 700 after renting and buying, + 50 + 100 in refunds = 850.
            assertTrue(left.contains("bob has 850.00 coins"), left);
            // The second leave is refused because farm no longer belongs to bob.
            assertTrue(left.contains("[bob] You do not manage this plot."), left);
            // Both plots are listed as free at the prices set while bob held them, so leaving does
            // not undo setprice.
            assertTrue(left.contains("- farm rent 1000.00 coins, free\n[console] - yard buy 20.00 coins, free"), left);
            // The sign at farm falls back to the offer text with the current price and period.
            assertTrue(left.contains("front: [Estate] | farm | For rent | 1000.00 coins/1d"), left);
        }
    }

    @Test
    void transferHandsOverAndClearsWhatBelongedToTheOldOwner() throws Exception {
        // The server is declared outside the try so that server.data can still be read after the
        // try has closed it.
        Running server = new Running(dir);
        try (server) {
            twoPlots(server);
            // Before the handover, bob fills farm with a member (carol), a guest (dan), a role
            // (eve), auto-renew, a resale price of 300 and a greeting, so the test can check which
            // of these the transfer clears.
            server.run("join carol", "join dan", "join eve", "rclick bob 0 65 0", "bob /estates add carol farm",
                    "bob /estates guest dan 1d farm", "bob /estates role eve build on farm",
                    "bob /estates autorenew farm", "bob /estates resell 300 farm", "bob /estates greeting hello");
            // These transfers fail on no arguments, on an unknown name, and on eve, whose limit.0
            // lets her own no plots.
            String wrong = server.run("bob /estates transfer", "bob /estates transfer nobody farm",
                    "perm eve vystormestates.limit.0 true", "bob /estates transfer eve farm");
            assertTrue(wrong.contains("[bob] Usage: /estates transfer <player> [plot]"), wrong);
            assertTrue(wrong.contains("[bob] No player named nobody has played here."), wrong);
            assertTrue(wrong.contains("[bob] eve already owns as many plots as they may."), wrong);
            // carol is already a member of farm when she is given it.
            String given = server.run("bob /estates transfer carol farm", "/estates info farm",
                    "block world 0 65 0");
            assertTrue(given.contains("[bob] Plot farm now belongs to carol."), given);
            assertTrue(given.contains("[carol] bob gave you plot farm."), given);
            assertTrue(given.contains("[console] Owner: carol, until "), given);
            // The member list is empty after the handover, so carol's old membership is not kept
            // beside her ownership.
            assertTrue(given.contains("[console] Members: -"), given);
            // The sign now names carol as the owner.
            assertTrue(given.contains("front: [Estate] | farm | carol | "), given);
        }
        // Read only after the try block has closed the server.
        String saved = Files.readString(server.data("estates.yml"));
        assertTrue(saved.contains("owner-name: carol"), saved);
        for (String gone : new String[] {"auto-renew", "resale-price", "greeting", "guests:", "roles:"}) {
            assertFalse(saved.contains(gone), saved);
        }
    }
}
