/*
 * Starts the plugin on a scripted server and checks the basics: the help text, creating and
 * listing a plot, renting through the market dialog with money taken from the economy, the refusal
 * when funds are short, and the refusal of a paid plot once Vault is disabled and the plugin
 * reloads.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EstatesStartTest {
    @TempDir
    Path dir;

    @Test
    void startsAndMakesAListedPlot() throws Exception {
        // The server is held outside the try so estates.yml can be read after it stops.
        Running server = new Running(dir);
        try (server) {
            assertTrue(server.run("/estates").contains("/estates info [plot]"));
            String made = server.plot("rent 100 7d");
            assertTrue(made.contains("Plot farm created"), made);
            String list = server.run("/estates list");
            assertTrue(list.contains("farm rent 100.00 coins, free"), list);
        }
        // estates.yml is written in the background; stopping waits for it.
        assertTrue(Files.readString(server.data("estates.yml")).contains("farm:"));
    }

    @Test
    void aPaidPlotAsksForTheEconomy() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            server.run("money alice 250");
            // The market button asks first, then the rent dialog quotes the terms.
            String rented = server.run("alice /estates market farm", "act alice buy", "answer alice 1",
                    "answer alice Confirm", "balance alice");
            // Renting costs 100 of alice's 250.
            assertTrue(rented.contains("alice has 150.00 coins"), rented);
            // bob, given admin, selects 20 to 29 at height 64 and creates yard for sale at 80.
            server.run("join bob", "money bob 50", "perm bob vystormestates.admin true",
                    "look bob 20 64 20", "bob /estates pos1", "look bob 29 64 29", "bob /estates pos2",
                    "bob /estates create yard buy 80");
            String poor = server.run("bob /estates market yard", "act bob buy", "answer bob 1",
                    "answer bob Confirm", "balance bob");
            // bob's 50 is short of 80, so he is refused and nothing is taken.
            assertTrue(poor.contains("[bob] You need 80.00 coins for that."), poor);
            assertTrue(poor.contains("bob has 50.00 coins"), poor);

            // Without an economy a paid plot can't be taken: Money is looked up again on reload.
            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("Vault"));
            // The sign stands just outside yard and links to it by name; the click after the
            // reload finds no economy.
            String none = server.run("/estates reload", "sign bob 30 64 30 [estate]|yard",
                    "rclick bob 30 64 30");
            assertTrue(none.contains("[bob] No economy is installed"), none);
        }
    }
}
