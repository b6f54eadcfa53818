/*
 * Runs /estates auction end to end on a scripted server: argument checks, bids that take money at
 * once and pay it back when outbid, cancellation with repayment, the announce switch, and the
 * minute tick that settles ended auctions. The second test restarts the server three times and
 * rewrites auctions.yml in between through endAt, so the late-bid extension and the settlement are
 * reached without waiting in real time.
 */
package at.pelnolin.vystormestates;

import static at.pelnolin.vystormestates.MarketJobsTest.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /estates auction: start, bid, cancel, and the minute tick that ends auctions. */
class AuctionJobsTest {
    @TempDir
    Path dir;

    @Test
    void auctionsStartTakeBidsAndCancelWithRepayment() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            server.run("join bob", "join carol", "money bob 1000", "money carol 1000");
            // The console lists with nothing running, bob lacks permission, nope is no plot, and
            // durations of 0 and 721 hours get the usage reply while 2 and 1 are accepted further
            // down.
            String wrong = server.run("/estates auction", "bob /estates auction start farm 2",
                    "alice /estates auction start nope 2", "alice /estates auction start farm 0",
                    "alice /estates auction start farm 721");
            has(wrong, "[console] No auctions are running.", "[bob] You may not use this command.",
                    "[alice] There is no plot named 'nope'.", "[alice] Usage: /estates auction");
            assertFalse(wrong.contains("started"), wrong);
            // The third argument, 150, is the lowest opening bid; the console listing that follows
            // shows it with no bids yet.
            String started = server.run("alice /estates auction start farm 2 150", "/estates auction");
            has(started, "[alice] Auction of farm started: 2 h, from 150.00 coins.",
                    "[bob] Plot farm in world is up for auction from 150.00 coins for 2 h",
                    "[console] farm: no bids, from 150.00 coins, ends in ");
            // The player who starts the auction is not sent the announcement.
            assertFalse(started.contains("[alice] Plot farm in world is up"), started);
            // Traced: 100 is under the opening 150 and refused; 150 is taken from bob; his 200 is
            // refused because he already leads; carol's 155 is under the next step, which the
            // reply gives as 160; her 160 wins the lead, so bob is back at 1000 and carol holds
            // 1000 - 160 = 840.
            String bids = server.run("bob /estates auction bid farm 100", "bob /estates auction bid farm abc",
                    "bob /estates auction bid farm 150", "bob /estates auction bid farm 200",
                    "carol /estates auction bid farm 155", "carol /estates auction bid farm 160",
                    "balance bob", "balance carol");
            has(bids, "[bob] Bid at least 150.00 coins.", "[bob] You bid 150.00 coins on farm",
                    "[bob] You already hold the highest bid.", "[carol] Bid at least 160.00 coins.",
                    "[bob] You were outbid on farm (160.00 coins); 150.00 coins was paid back.",
                    "bob has 1000.00 coins.", "carol has 840.00 coins.");
            // Outbid while offline: repaid at once, told by the inbox.
            String offline = server.run("quit carol", "bob /estates auction bid farm 170", "balance carol",
                    "join carol");
            has(offline, "carol has 1000.00 coins.", "[carol] ✉ You were outbid on farm (170.00 coins)");
            // A plot under auction is bid on from the market, not rented.
            has(server.run("carol /estates market farm", "act carol bid", "answer carol 200"),
                    "[carol] [panel market-detail]", "Bid {bid}", "[carol] You bid 200.00 coins on farm");
            // The second cancel finds no auction; carol's 200 has been returned, putting her at
            // 1000 again.
            String cancelled = server.run("/estates auction cancel farm", "/estates auction cancel farm",
                    "balance carol", "/estates auction");
            has(cancelled, "[carol] The auction of farm was cancelled; 200.00 coins was paid back.",
                    "[console] Auction of farm cancelled.", "[console] No auction is running for 'farm'.",
                    "carol has 1000.00 coins.", "[console] No auctions are running.");
            // auctions.announce off: nobody is told.
            String quiet = server.run("switch VystormEstates auctions.announce off",
                    "alice /estates auction start farm 1");
            assertFalse(quiet.contains("up for auction"), quiet);
        }
    }

    /** Sets every auction's end in auctions.yml while the server is stopped. */
    private void endAt(long end) throws IOException {
        Path file = dir.resolve("plugins/VystormEstates/auctions.yml");
        // With (?m) the ^ anchor matches at each line start, so every end value indented four
        // spaces is replaced, whichever auction it belongs to.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^    end: \\d+", "    end: " + end));
    }

    @Test
    void aLateBidExtendsAndTheTickSettles() throws IOException {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            MarketJobsTest.plot(server, "yard", 20, 0, "buy 50");
            MarketJobsTest.plot(server, "shed", 40, 0, "buy 30");
            // Three one-hour auctions; farm is rent 100, yard buy 50 and shed buy 30, and carol
            // opens yard at 60 so she leads it.
            server.run("alice /estates auction start farm 1", "alice /estates auction start yard 1",
                    "alice /estates auction start shed 1", "join carol", "money carol 500",
                    "carol /estates auction bid yard 60");
            // The auction carol leads counts toward her limit of one plot.
            has(server.run("perm carol vystormestates.limit.1 true", "carol /estates auction bid shed 40",
                    "balance carol"), "[carol] You already own as many plots as you may (1).",
                    "carol has 440.00 coins.");
        }
        // Half a minute left: a bid moves the end to two minutes after it.
        endAt(System.currentTimeMillis() + 30_000);
        try (Running server = new Running(dir)) {
            // bob's bid on farm comes with half a minute left, which is inside the late window.
            String late = server.run("join bob", "money bob 500", "bob /estates auction bid farm 100");
            // The remaining time is printed either as 2m or, once some seconds have passed, as
            // 1m5Xs, so the pattern accepts both.
            assertTrue(late.matches("(?s).*You bid 100.00 coins on farm; it ends in (2m|1m5\\ds)\\..*"), late);
            // yard is deleted while carol still leads its auction, which the settlement below has
            // to handle.
            server.run("/estates delete yard");
        }
        // An end of 1000 ms after the epoch lies in the past, so the next tick finds every auction
        // ended.
        endAt(1000);
        try (Running server = new Running(dir)) {
            // The minute tick: farm goes to bob (offline: inbox), yard is gone so carol is repaid,
            // shed had no bids.
            String settled = server.run("tick 600", "/estates info farm", "balance carol", "join bob");
            has(settled, "Auction of plot farm won by bob for 100.00.", "[console] Owner: bob, until ",
                    "carol has 60.00 coins.", "Auction of plot shed ended without bids.",
                    "[bob] ✉ You won the auction of farm for 100.00 coins.");
            // carol was offline at settlement, so the cancellation notice for yard reaches her
            // inbox on join.
            has(server.run("join carol"), "[carol] ✉ The auction of yard was cancelled; 60.00 coins was paid back.");
            has(server.run("/estates auction"), "[console] No auctions are running.");
        }
    }
}
