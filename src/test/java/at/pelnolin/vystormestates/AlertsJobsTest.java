/*
 * Drives a scripted server through Running to check plot alerts: the replies of /estates alerts,
 * the chat or inbox notice a watcher or price-alert holder gets when a plot is offered, the alerts
 * chest reached from the market, and what ends up in alerts.yml. Each test gets its own TempDir,
 * so the plugin data starts empty unless a test writes a file before starting the server. Saved
 * files are read only after the try block has closed the server.
 */
package at.pelnolin.vystormestates;

import static at.pelnolin.vystormestates.MarketJobsTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /estates alerts, the alerts chest, and watchers told when a plot is offered. */
class AlertsJobsTest {
    @TempDir
    Path dir;

    @Test
    void watchersAreToldInChatOrByInboxWhenAPlotIsOffered() throws IOException {
        try (Running server = new Running(dir)) {
            // ResaleJobsTest.bobBuysField prepares the plot field owned by bob, which the resell
            // and sell steps below act on.
            ResaleJobsTest.bobBuysField(server);
            // The unknown plot and the non-numeric price come before the valid commands, so the
            // refusals are checked while carol has nothing set; the bare alerts call at the start
            // and at the end shows the empty and the filled state.
            String set = server.run("join carol", "carol /estates alerts", "carol /estates alerts watch nope",
                    "carol /estates alerts price abc", "carol /estates alerts watch field",
                    "carol /estates alerts price 600", "carol /estates alerts");
            has(set, "[carol] You watch no plots and have no price alert.", "[carol] There is no plot named 'nope'.",
                    "[carol] Usage: /estates alerts [watch [plot] | price amount|off]", "[carol] Watching field.",
                    "[carol] Watching: field", "[carol] You are told about plots up to 600.00 coins.");
            // dave sets his limit and quits at once, so he is offline when field becomes free and
            // can only get the inbox notice on his later join.
            server.run("join dave", "dave /estates alerts price 400", "quit dave");
            // Offered for resale at 500: carol watches field; dave's 400 is too low.
            has(server.run("bob /estates resell 500 field"),
                    "[carol] Plot field in world is offered for 500.00 coins. (click) {click: /estates market field}");
            // Given up, it is free for 300: carol in chat, dave by inbox on his next join.
            String free = server.run("bob /estates resell off field", "bob /estates sell field", "join dave");
            has(free, "[carol] Plot field in world is free for 300.00 coins. (click) {click: /estates market field}",
                    "[dave] ✉ Plot field in world became free for 300.00 coins.");
            // A second watch of the same plot toggles it off.
            has(server.run("carol /estates alerts watch field"), "[carol] No longer watching field.");
        }
        // Both price limits survive the shutdown, while the watch on field that carol removed
        // leaves no list entry behind.
        String saved = Files.readString(dir.resolve("plugins/VystormEstates/alerts.yml"));
        has(saved, "max-price: 600.0", "max-price: 400.0");
        assertFalse(saved.contains("- field"), saved);
    }

    @Test
    void theAlertsChestEditsAlertsAndABrokenFileIsCopiedAside() throws IOException {
        // The file is written before Running starts, so the plugin meets it on its very first
        // load.
        Path file = dir.resolve("plugins/VystormEstates/alerts.yml");
        Files.createDirectories(file.getParent());
        // The unclosed flow sequence makes this invalid YAML.
        Files.writeString(file, "players: [oops\n");
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            // The market's bell (slot 49) opens the alerts chest.
            String chest = server.run("join carol nopanels", "carol /estates market", "click carol 49", "tick 1",
                    "view carol");
            has(chest, "[carol opens] Plot alerts", "slot 0: farm: no", "slot 49: Price alert: no");
            // Slot 0 toggles the watch on farm, and slot 49 asks for the price limit, answered
            // with 250.
            String edited = server.run("click carol 0", "tick 1", "click carol 49", "tick 1", "answer carol 250",
                    "view carol");
            has(edited, "[carol] Watching farm.", "[carol] You are told about plots up to 250.00 coins.",
                    "slot 0: farm: yes", "slot 49: Price alert: 250.00 coins");
            // Slot 50 switches the price alert off.
            has(server.run("click carol 50", "tick 1"), "[carol] Price alert off.");
        }
        List<Path> aside;
        // The broken copy's name starts with alerts.yml.broken- and carries a suffix that is not
        // checked here; the stream from Files.list is closed by the try block.
        try (Stream<Path> files = Files.list(file.getParent())) {
            aside = files.filter(it -> it.getFileName().toString().startsWith("alerts.yml.broken-")).toList();
        }
        // Exactly one copy exists and it holds the original text unchanged.
        assertEquals(1, aside.size(), aside.toString());
        assertEquals("players: [oops\n", Files.readString(aside.getFirst()));
        // The alerts are kept over a restart.
        try (Running server = new Running(dir)) {
            has(server.run("join carol", "carol /estates alerts"), "[carol] Watching: farm");
        }
    }
}
