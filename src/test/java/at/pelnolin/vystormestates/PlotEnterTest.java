/*
 * Checks the particle border drawn by /estates show and the messages a player gets on walking into
 * a plot. count tallies output lines that hold a given text, so the number of particle bursts can
 * be asserted exactly. The enter tests keep moving players with tp between 50 64 50, which lies
 * outside farm and yard, and points inside them, because the messages are sent on entering. The
 * last part turns the enter-messages and regions switches off to show what greetings and enter
 * messages depend on.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The border in particles, and what a player is told on walking into a plot. */
class PlotEnterTest {
    @TempDir
    Path dir;

    /**
     * Counts whole lines rather than occurrences, because each burst prints one line.
     */
    static long count(String text, String part) {
        return text.lines().filter(line -> line.contains(part)).count();
    }

    @Test
    void showDrawsTheBorderForAboutTenSeconds() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            assertTrue(server.run("alice /estates show").contains("Showing the border of farm."));
            // 300 ticks run well past the 200 that 20 bursts take, so a count of exactly 20 shows
            // that drawing stops by itself.
            String drawn = server.run("tick 300");
            // One burst every 10 ticks, 20 in all: a 10×10 plot is drawn from 0 to 10.
            assertEquals(20, count(drawn, "(particles: 80 DUST from 0.0 64.2 0.0 to 10.0 64.2 10.0)"), drawn);
            assertTrue(server.run("alice /estates show nope").contains("There is no plot named 'nope'."));
            // 50 64 50 lies in neither farm (0 to 10) nor yard, so show without a plot name has no
            // plot to use.
            server.run("tp alice world 50 64 50");
            assertTrue(server.run("alice /estates show").contains("You are not standing in a plot."));
            server.run("tp alice other 0 64 0");
            // Naming farm from the world "other" is refused, and 40 ticks later still no particles
            // are printed.
            String other = server.run("alice /estates show farm", "tick 40");
            assertTrue(other.contains("That plot is in another world.") && !other.contains("particles"), other);
            // A command with no player in front comes from the console, which cannot be shown a
            // border.
            assertTrue(server.run("/estates show farm").contains("Only players can use /estates show."));
        }
    }

    @Test
    void enteringAPlotTellsItsState() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            // yard is a 5×5 plot from 20 to 24; bob starts outside every plot so that the next tp
            // counts as entering.
            server.run("look alice 20 64 20", "alice /estates pos1", "look alice 24 64 24", "alice /estates pos2",
                    "alice /estates create yard buy 50", "join bob", "money bob 500", "tp bob world 50 64 50");
            // Entering a free plot gives both the action bar text and a chat offer with the market
            // button.
            String free = server.run("tp bob world 5 64 5");
            assertTrue(free.contains("[bob action bar] farm for rent: 100.00 coins per 7d"), free);
            assertTrue(free.contains("[bob] Plot farm is on offer for 100.00 coins. [Market]"), free);
            // The market button comes once per plot; another plot between resets it.
            String again = server.run("tp bob world 50 64 50", "tp bob world 5 64 5");
            assertFalse(again.contains("[Market]"), again);
            assertTrue(server.run("tp bob world 22 64 22").contains("[bob action bar] yard for sale: 50.00 coins"));
            assertTrue(server.run("tp bob world 5 64 5").contains("Plot farm is on offer for 100.00 coins. [Market]"));

            // bob rents farm through the market panel, so alice now sees bob named as the owner
            // when she walks in.
            server.run("bob /estates market farm", "act bob buy", "answer bob 1", "answer bob Confirm");
            assertTrue(server.run("tp alice world 50 64 50", "tp alice world 5 64 5")
                    .contains("[alice action bar] farm of bob"));
            // alice made farm, but once bob rents it she may not set its greeting.
            assertTrue(server.run("alice /estates greeting hi").contains("You do not manage this plot."));
            // Capped at greetings.max-length, 64 characters.
            String text = "Welcome to " + "my farm, ".repeat(10);
            String greeting = server.run("bob /estates greeting " + text);
            // Compares whole lines so the saved greeting must be exactly the first 64 characters.
            assertTrue(greeting.lines().anyMatch(("[bob] Greeting of farm: " + text.substring(0, 64))::equals), greeting);
            assertTrue(server.run("tp alice world 50 64 50", "tp alice world 5 64 5")
                    .contains("[alice action bar] farm: Welcome to my farm"));
            // bob still stands in farm after his tp to 5 64 5, so the resale without a plot name
            // applies to farm.
            server.run("bob /estates resell 300");
            String resale = server.run("tp alice world 50 64 50", "tp alice world 5 64 5");
            // A resold plot shows its owner and its sale price, and the chat offer uses the resale
            // price of 300.
            assertTrue(resale.contains("[alice action bar] farm of bob, for sale: 300.00 coins"), resale);
            assertTrue(resale.contains("[alice] Plot farm is on offer for 300.00 coins. [Market]"), resale);
            // A bare greeting only prints the usage; "off" removes it.
            assertTrue(server.run("bob /estates greeting").contains("Usage: /estates greeting"));
            assertTrue(server.run("bob /estates greeting off").contains("Greeting of farm removed."));

            // Greetings need enter messages and the region register.
            server.run("switch VystormEstates enter-messages off");
            // With enter messages off, a greeting is refused and entering shows no action bar at
            // all.
            assertTrue(server.run("bob /estates greeting hello").contains("This needs Enter messages to be on"));
            assertFalse(server.run("tp alice world 50 64 50", "tp alice world 5 64 5").contains("action bar"));
            server.run("switch VystormEstates enter-messages on", "switch VystormEstates regions.enabled off");
            assertTrue(server.run("bob /estates greeting hello").contains("This needs Region register to be on"));
            // With the region register off, entering a plot prints nothing.
            assertTrue(server.run("tp alice world 50 64 50", "tp alice world 5 64 5").isEmpty());
        }
    }
}
