/*
 * Starts a test server and reads what Estates offers through the core's commands: placeholder
 * values for the plot a player stands in, two rankings, the main menu entries and the tutorial
 * registration. Results come from server.run output, and the tutorial and missing-core checks read
 * log lines collected with Console.listen.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Console;

/** What Estates publishes to the core: placeholders, rankings, the main menu and the tutorial. */
class PublishedTest {
    @TempDir
    Path dir;

    @Test
    void placeholdersOfThePlotAPlayerStandsIn() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            // Bob rents farm, adds alice and stands at 5 64 5 inside it, which gives one member
            // and no free plot.
            server.run("join bob", "money bob 500", "bob /estates market farm", "act bob buy", "answer bob 1",
                    "answer bob Confirm", "bob /estates add alice", "tp bob world 5 64 5");
            // Fields in order: plots owned, plot limit, plot, owner, mode, price, time left,
            // member count, whether the viewer is the owner, plots in all and free plots.
            String bob = server.run("papi bob %estates_plots_owned%|%estates_plots_limit%|%estates_plot%|"
                    + "%estates_plot_owner%|%estates_plot_mode%|%estates_plot_price%|%estates_plot_remaining%|"
                    + "%estates_plot_members%|%estates_plot_is_owner%|%estates_plots_total%|%estates_plots_free%");
            // The time left is 7d, or a second less when the clock turned meanwhile.
            assertTrue(bob.matches("papi bob: 1\\|3\\|farm\\|bob\\|rent\\|100.00 coins\\|(7d|6d23h59m\\d+s)\\|1\\|true\\|1\\|0"), bob);
            // The end time shows as day.month hour:minute, two digits each.
            assertTrue(server.run("papi bob %estates_plot_until%").matches("papi bob: \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d"));
            // A member is not the owner; outside any plot the plot values are empty.
            assertTrue(server.run("papi alice %estates_plot%|%estates_plot_is_owner%").contains("farm|false"));
            server.run("tp bob world 50 64 50");
            assertTrue(server.run("papi bob [%estates_plot%][%estates_plot_owner%]").contains("papi bob: [][]"));
            // An unknown placeholder comes back as typed.
            assertTrue(server.run("papi bob %estates_nope%").contains("papi bob: %estates_nope%"));
        }
    }

    @Test
    void rankingsWhileTheirSwitchIsOn() {
        try (Running server = new Running(dir)) {
            // rented leaves alice with one plot of area 100, so she heads both rankings.
            PlotMenuTest.rented(server);
            String plots = server.run("ranking estates plots 5");
            assertTrue(plots.contains("1. alice 1"), plots);
            assertTrue(server.run("ranking estates area 5").contains("1. alice 100"));
            assertTrue(server.run("ranking estates nope 5").contains("No ranking estates nope; there are [area, plots]"));
            // With rankings.enabled off the core lists no estates rankings, and turning it back on
            // restores them.
            server.run("switch VystormEstates rankings.enabled off");
            assertTrue(server.run("ranking estates plots 5").contains("No ranking estates plots; there are []"));
            server.run("switch VystormEstates rankings.enabled on");
            assertTrue(server.run("ranking estates plots 5").contains("1. alice 1"));
        }
    }

    @Test
    void mainMenuEntriesAndTheTutorialSwitch() throws Exception {
        // Collects log lines while the listener is registered; finally removes it, so a failing
        // check leaves no listener behind.
        List<String> log = new ArrayList<>();
        Consumer<String> listener = log::add;
        Console.listen(listener);
        try (Running server = new Running(dir)) {
            assertTrue(log.contains("[INFO vystorm_core] Tutorial registered for VystormEstates"), log.toString());
            String menu = server.run("join alice", "menu alice");
            assertTrue(menu.contains("plots [economy] My plots") && menu.contains("market [economy] Plot market"), menu);
        } finally {
            Console.unlisten(listener);
        }
        // The tutorial switch is read at start only.
        Path config = dir.resolve("plugins/VystormEstates/config.yml");
        Files.writeString(config, Files.readString(config).replace("tutorial:\n  enabled: true", "tutorial:\n  enabled: false"));
        log.clear();
        Console.listen(listener);
        try (Running server = new Running(dir)) {
            assertTrue(log.contains("[INFO VystormEstates] Enabling VystormEstates v1.0.0"), log.toString());
            assertFalse(log.toString().contains("Tutorial registered"), log.toString());
        } finally {
            Console.unlisten(listener);
        }
    }

    @Test
    void withoutTheCoreEstatesSaysWhyAndDisablesItself() {
        List<String> log = new ArrayList<>();
        try (Running server = new Running(dir)) {
            Console.listen(log::add);
            // As a server would on a restart without the core: Estates is enabled again after it.
            PluginManager plugins = Bukkit.getPluginManager();
            Plugin estates = plugins.getPlugin("VystormEstates");
            plugins.disablePlugin(estates);
            plugins.disablePlugin(plugins.getPlugin("vystorm_core"));
            plugins.enablePlugin(estates);
            assertFalse(estates.isEnabled());
            assertTrue(log.toString().contains("Vystorm Core 0.65.0 or newer is required"), log.toString());
        }
    }
}
