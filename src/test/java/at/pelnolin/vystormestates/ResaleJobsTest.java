/*
 * Drives an in-process server with console lines to check plot resale from start to finish.
 * bobBuysField sets up the shared start: admin alice's rented plot "farm", plus a market plot
 * "field" that bob buys for 300 of his 1000 coins. The first test covers bad resell arguments and
 * where the offer is shown. It also covers a sale refused because the price changed under an open
 * dialog, and how the price is split. The second test covers undoing a sale the seller's account
 * cannot take, and withdrawing rented-plot offers when that feature is switched off.
 */
package at.pelnolin.vystormestates;

import static at.pelnolin.vystormestates.MarketJobsTest.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /estates resell, and buying a plot on resale from the market. */
class ResaleJobsTest {
    /**
     * JUnit gives each test its own empty folder, so every server starts with no plugin data left
     * by another test.
     */
    @TempDir
    Path dir;

    /** Bob buys "field" (20..24 × 0..4, 300 coins) from the market chest. */
    static String bobBuysField(Running server) {
        // "farm" (0..9 × 0..9) is made first; the second test later rents it from the market.
        server.plot("rent 100 7d");
        MarketJobsTest.plot(server, "field", 20, 0, "buy 300");
        return server.run("join bob nopanels", "money bob 1000", "bob /estates market field", "click bob 20",
                "tick 1", "answer bob Confirm");
    }

    @Test
    void resellIsShownEverywhereAndHandsThePlotOverForTheSellersShare() throws IOException {
        // The second text brings a 10% resale tax and a 1000-coin cap. The cap error and the
        // 450-coin share below rely on both.
        MarketJobsTest.config(dir, "  tax: 0.0\n  # Highest resale price; 0 means no cap.\n  max-price: 0.0",
                "  tax: 0.1\n  max-price: 1000");
        try (Running server = new Running(dir)) {
            has(bobBuysField(server), "[bob] You bought field for 300.00 coins.");
            server.run("sign alice 20 64 0 [estate]|field");
            // Four refusals in turn: a price that is not a number, 2000 over the 1000 cap, an
            // unknown plot, and "off" for a plot with no offer.
            String wrong = server.run("bob /estates resell abc field", "bob /estates resell 2000 field",
                    "bob /estates resell 500 nope", "bob /estates resell off field");
            has(wrong, "[bob] Usage: /estates resell price|off [plot]", "[bob] The highest resale price is 1000.00 coins.",
                    "[bob] There is no plot named 'nope'.", "[bob] field is not on offer.");
            has(server.run("bob /estates resell 500 field", "tick 1", "block world 20 64 0"),
                    "[bob] field is offered for 500.00 coins; you get 450.00 coins.", "front: [Estate] | field | Resale | 500.00 coins");
            // The enter message and the market show the resale price; carol buys it.
            String seen = server.run("join carol nopanels", "money carol 600", "tp carol world 22 64 2",
                    "carol /estates market field", "view carol");
            // carol stands at 22, 2, inside field's 20..24 × 0..4, so the enter message on her
            // action bar carries the resale price.
            has(seen, "[carol action bar] field of bob, for sale: 500.00 coins",
                    "slot 4: field (resale) [Resale by bob: 500.00 coins", "The seller gets 450.00 coins (10% tax)");
            // The price changed while the dialog was open: refused, nothing paid.
            has(server.run("click carol 20", "tick 1", "bob /estates resell 600 field", "answer carol Confirm",
                    "balance carol"), "[carol] The offer for field is no longer valid.", "carol has 600.00 coins.");
            // bob offers 500 again, so the price matches the one carol's new dialog shows.
            String bought = server.run("bob /estates resell 500 field", "carol /estates market field",
                    "click carol 20", "tick 1", "answer carol Confirm", "balance bob",
                    "balance carol", "/estates info field");
            // bob: 1000 − 300 for field + 450 share = 1150. carol: 600 − 500 = 100. The remaining
            // 50 is the 10% tax.
            has(bought, "[carol] You bought field from bob for 500.00 coins.", "[bob] carol bought field; you got 450.00 coins.",
                    "bob has 1150.00 coins.", "carol has 100.00 coins.", "[console] Owner: carol");
        }
        // This is read after close() stopped the server, so the new owner must be in estates.yml
        // on disk.
        has(Files.readString(dir.resolve("plugins/VystormEstates/estates.yml")), "owner-name: carol");
    }

    @Test
    void anUnpaidSellerUndoesTheSaleAndRentedOffersGoWhenSwitchedOff() {
        try (Running server = new Running(dir)) {
            bobBuysField(server);
            // The seller's balance can't hold the share: the economy refuses, the buyer is repaid.
            String undone = server.run("money bob 1.7e308", "bob /estates resell 1e308 field", "join carol nopanels",
                    "money carol 1e308", "carol /estates market field", "click carol 20", "tick 1",
                    "answer carol Confirm", "/estates info field");
            // 1.7e308 plus a share near 1e308 passes the largest double (about 1.8e308), so the
            // deposit to bob fails and the whole sale is rolled back.
            has(undone, "[carol] That did not work. Please try again later.", "[console] Owner: bob");
            assertFalse(undone.contains("You bought field"), undone);
            // Only the leading digits are compared: carol got her full 1e308 back.
            has(server.run("balance carol"), "carol has 1000000000000000000000");
            // A rented plot on resale: switching rented resale off withdraws the offer at the load.
            String rented = server.run("money bob 500", "bob /estates market farm", "click bob 20", "tick 1",
                    "answer bob Confirm", "bob /estates resell 300 farm",
                    "switch VystormEstates resale.rented-plots off", "bob /estates resell 300 farm",
                    "/estates info farm");
            // bob, with 500 coins, rents farm and offers it. After the switch, his one offer is
            // withdrawn and a new resell is refused.
            has(rented, "[bob] farm is offered for 300.00 coins", "withdrew the resale offer of 1 rented plot(s).",
                    "[bob] Rented plots cannot be resold.");
            // No line of this run may report bob offering farm, including the info at the end.
            assertFalse(rented.contains("bob offers farm"), rented);
        }
    }
}
