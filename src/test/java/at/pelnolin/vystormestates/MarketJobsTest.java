package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The market: /estates market, its chest menus and panels, and the checks before a purchase. */
class MarketJobsTest {
    @TempDir
    Path dir;

    /** Alice (admin, already joined) makes a 5×5 plot at x, z of "world". */
    static String plot(Running server, String name, int x, int z, String terms) {
        return server.run("look alice " + x + " 64 " + z, "alice /estates pos1",
                "look alice " + (x + 4) + " 64 " + (z + 4), "alice /estates pos2",
                "alice /estates create " + name + " " + terms);
    }

    /** Writes Estates' default config.yml with one text replaced, before the server starts. */
    static void config(Path dir, String from, String to) throws IOException {
        String text;
        try (InputStream in = MarketJobsTest.class.getResourceAsStream("/config.yml")) {
            text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        assertTrue(text.contains(from), from);
        Path file = dir.resolve("plugins/VystormEstates/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text.replace(from, to));
    }

    static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), text + " missing in:\n" + out);
    }

    @Test
    void chestMarketFiltersSortsPagesAndRemembersTheFilters() throws IOException {
        config(dir, "page-size: 45", "page-size: 9");
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            for (int i = 1; i <= 9; i++) plot(server, "p" + i, 100 + 20 * i, 0, (i % 2 == 0 ? "buy " : "rent ") + i);
            server.run("tp alice other 0 64 0", "look alice 0 64 0", "alice /estates pos1",
                    "look alice 4 64 4", "alice /estates pos2", "alice /estates create sky rent 500");
            // Page size 9: one row of offers, the controls below it (kind 10, world 11, sort 14, next 17).
            String first = server.run("join bob nopanels", "bob /estates market", "view bob");
            has(first, "[bob opens] Plot market (11) 1/2", "slot 0: p1 (for rent)", "slot 17: Next page (2/2)");
            has(server.run("click bob 17", "tick 1", "view bob"), "Plot market (11) 2/2", "slot 1: sky (for rent)");
            // Kind: rent leaves farm, sky and p1, p3, p5, p7, p9; sorted by size the largest comes first.
            has(server.run("click bob 10", "tick 1"), "Plot market (7) 1/1");
            String sorted = server.run("click bob 14", "tick 1", "view bob");
            has(sorted, "slot 0: farm (for rent)", "Sort: Size", "Kind: For rent");
            // World "other" holds sky alone; a harmless click on an empty slot does nothing.
            has(server.run("click bob 11", "tick 1", "click bob 8", "tick 1", "view bob"),
                    "Plot market (1) 1/1", "slot 0: sky (for rent)", "World: other", "slot 15: Reset filters");
            // The filters are remembered for the next /estates market, and reset clears them.
            String again = server.run("close bob", "bob /estates market", "view bob");
            has(again, "Plot market (1) 1/1", "World: other", "Sort: Size");
            has(server.run("click bob 15", "tick 1", "view bob"), "Plot market (11) 1/2", "Sort: Price");
        }
    }

    @Test
    void panelRentAsksWithTheTermsAndRefusesAChangedOffer() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            server.run("join bob", "money bob 1000");
            has(server.run("bob /estates market nope"), "[bob] There is no plot named 'nope'.");
            String asked = server.run("bob /estates market farm", "act bob buy", "answer bob 1");
            has(asked, "[bob] [dialog] Rent farm?", "Rent farm (10×10, world) for 100.00 coins per 7d, until ");
            // The price changed while the dialog was open: the offer is gone, nothing is paid.
            String gone = server.run("alice /estates setprice farm 50", "answer bob Confirm", "balance bob");
            has(gone, "[bob] Plot farm is no longer on offer.", "bob has 1000.00 coins.");
            String rented = server.run("menu bob market", "act bob buy", "answer bob 1", "answer bob Confirm",
                    "balance bob");
            has(rented, "[bob] You rented farm for 50.00 coins", "bob has 950.00 coins.");
        }
    }

    @Test
    void checksBeforeAskingAndListsOnlyLoadedWorlds() throws IOException {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            plot(server, "yard", 20, 0, "buy 80");
            plot(server, "shed", 40, 0, "buy 10");
            String poor = server.run("join bob nopanels", "bob /estates market yard", "click bob 20", "tick 1");
            has(poor, "[bob] You need 80.00 coins for that.");
            assertFalse(poor.contains("[dialog]"), poor);
            String limit = server.run("perm bob vystormestates.limit.1 true", "money bob 500",
                    "bob /estates market yard", "click bob 20", "tick 1", "answer bob Confirm",
                    "bob /estates market farm", "click bob 20", "tick 1");
            has(limit, "[bob] You bought yard for 80.00 coins.", "[bob] You already own as many plots as you may (1).");
            assertFalse(limit.contains("[dialog] Rent farm?"), limit);
        }
        // estates.yml edited by hand while stopped: one period of farm reaches past the maximum
        // ahead, and shed lies in a world that is not loaded, so the market leaves it out.
        Path estates = dir.resolve("plugins/VystormEstates/estates.yml");
        String text = Files.readString(estates).replaceFirst("max-ahead: 30d", "max-ahead: 1d");
        int shed = text.indexOf("  shed:");
        Files.writeString(estates, text.substring(0, shed) + text.substring(shed).replaceFirst("world: world", "world: lost"));
        try (Running server = new Running(dir)) {
            has(server.run("join dave nopanels", "dave /estates market", "dave /estates market shed"),
                    "[dave opens] Plot market (1) 1/1", "[dave] Plot shed is no longer on offer.");
            String ahead = server.run("join carol nopanels", "money carol 500", "carol /estates market farm",
                    "click carol 20", "tick 1");
            has(ahead, "[carol] The rent cannot be paid that far ahead.");
            assertFalse(ahead.contains("[dialog]"), ahead);
        }
    }

    @Test
    void detailTeleportsShowsTheBorderAndBidsOnAnAuction() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            // A 4×4 plot two blocks high in the air of "other": nowhere to stand.
            server.run("tp alice other 0 64 0", "look alice 0 70 0", "alice /estates pos1",
                    "look alice 3 71 3", "alice /estates pos2", "alice /estates create sky buy 5 1d 1d false");
            String plain = server.run("join bob nopanels", "bob /estates market farm", "view bob");
            assertFalse(plain.contains("Teleport"), plain);
            String moved = server.run("perm bob vystormestates.teleport true", "bob /estates market farm",
                    "click bob 24", "tick 1", "bob /estates market sky", "click bob 24", "tick 1");
            has(moved, "[bob] Teleported to farm.", "[bob] No safe spot found in sky.");
            has(server.run("bob /estates market farm", "click bob 22", "tick 1", "tick 20"),
                    "[bob] Showing the border of farm.", "(particles: ");
            // The teleport switch off hides the button; an auctioned plot offers a bid instead.
            String bid = server.run("switch VystormEstates teleport.enabled off",
                    "alice /estates auction start farm 2", "money bob 300", "bob /estates market farm", "view bob",
                    "click bob 20", "tick 1", "answer bob 120");
            assertFalse(bid.contains("slot 24: Teleport"), bid);
            has(bid, "slot 20: Bid", "[bob] You bid 120.00 coins on farm");
        }
    }
}
