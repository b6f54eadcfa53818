/*
 * Drives the /estates plot menu in both of its forms: panels worked with act and answer for a
 * normal client, and chest menus worked with click and view for players who join with nopanels.
 * rented gives alice a farm she rents through the market, so the rent buttons of the detail view
 * apply to it. The tests page through the overview, use every detail button, manage members and
 * guests, check the chest layout slot by slot and turn the menu off with its switch. After each
 * chest click the tests run tick 1 before they read what the click did.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plot menu: panels for a client with panels, chest menus for one without. */
class PlotMenuTest {
    /**
     * A new directory per test, so every test starts without plots or money.
     */
    @TempDir
    Path dir;

    /** Alice makes farm (rent 100 per 7d) and rents it through the market panel. */
    static void rented(Running server) {
        server.plot("rent 100 7d");
        // alice keeps 900 of her 1000 after the first period; later balance checks start from
        // there.
        server.run("money alice 1000", "alice /estates market farm", "act alice buy", "answer alice 1",
                "answer alice Confirm");
    }

    @Test
    void overviewPagesAndSelection() {
        try (Running server = new Running(dir)) {
            // limit.20 lets alice hold the ten plots made below, and admin lets her create them.
            server.run("join alice", "perm alice vystormestates.admin true",
                    "perm alice vystormestates.limit.20 true", "money alice 1000");
            // Ten 5×5 plots at x 20, 40 … 200, each bought at once for 10.
            for (int i = 1; i <= 10; i++) {
                int x = i * 20;
                server.run("look alice " + x + " 64 0", "alice /estates pos1", "look alice " + (x + 4) + " 64 4",
                        "alice /estates pos2", "alice /estates create p" + i + " buy 10",
                        "alice /estates market p" + i, "act alice buy", "answer alice 1", "answer alice Confirm");
            }
            String first = server.run("alice /estates");
            assertTrue(first.contains("=== My plots (10)"), first);
            // Names sort as text, p1, p10, p2 … p9, so the first page's nine rows end with p8 in
            // row 9.
            assertTrue(first.contains("> 1. p1 — alice") && first.contains("9. p8 — alice"), first);
            assertTrue(first.contains("Next page (2/2) {plots-next}   "), first);
            String second = server.run("act alice plots-next");
            // Page 2 numbers its rows from 1 again and holds only p9.
            assertTrue(second.contains("> 1. p9 — alice") && !second.contains("p8"), second);
            // Only rows of the page on screen can be chosen.
            assertTrue(server.run("act alice plots-list p3").contains("No entry p3 in the list"));
            // Back on page 1, p3 is row 4 because p10 sorts between p1 and p2; its centre is x 60
            // + 2 = 62 and z 0 + 2 = 2.
            String chosen = server.run("act alice plots-prev", "act alice plots-list p3");
            assertTrue(chosen.contains("> 4. p3 — alice") && chosen.contains("5×5 in world at 62 2"), chosen);
            // The core's main menu opens the same panel.
            assertTrue(server.run("close alice", "menu alice plots").contains("=== My plots (10)"));
        }
    }

    @Test
    void detailButtonsInThePanel() {
        try (Running server = new Running(dir)) {
            rented(server);
            // bob and carol join so the pickers below have names to offer.
            server.run("join bob", "join carol", "alice /estates");
            assertTrue(server.run("act alice renew").contains("Auto-renew for farm is on"));
            // Extending asks first; closing the question pays nothing.
            String asked = server.run("act alice extend");
            assertTrue(asked.contains("Pay 100.00 coins for another 7d?"), asked);
            // Still 900: the question was closed, so the second period was not paid.
            assertTrue(server.run("close alice", "balance alice").contains("alice has 900.00 coins"));
            // The panel is opened afresh before each action that follows a question.
            server.run("alice /estates", "act alice extend");
            // Answering 1 confirms, and the second period of 100 is paid.
            assertTrue(server.run("answer alice 1").contains("You paid 100.00 coins; farm is yours until"));
            String roles = server.run("act alice roles", "answer alice bob");
            // A name with no rights after it only prints the usage, so the roles action is tried
            // again with "bob build on".
            assertTrue(roles.contains("Usage: /estates role"), roles);
            server.run("alice /estates", "act alice roles");
            assertTrue(server.run("answer alice bob build on").contains("Rights of bob on farm saved."));
            server.run("alice /estates", "act alice resale");
            assertTrue(server.run("answer alice 250").contains("farm is offered for 250.00 coins"));
            String offered = server.run("alice /estates");
            // While a resale is set, the detail shows the price and offers a withdraw action.
            assertTrue(offered.contains("Resale: 250.00 coins") && offered.contains("{withdraw}"), offered);
            assertTrue(server.run("act alice withdraw").contains("The offer for farm is withdrawn."));
            String picker = server.run("act alice transfer");
            // The picker lists the joined players bob and carol.
            assertTrue(picker.contains("[picker] Transfer plot") && picker.contains("bob, carol"), picker);
            assertTrue(server.run("answer alice carol").contains("[carol] alice gave you plot farm."));
            server.run("carol /estates add bob", "carol /estates", "act carol leave");
            // carol, now owning farm, gives it up after confirming; the 100 back is half of the
            // 200 alice paid for two periods.
            assertTrue(server.run("answer carol 1").contains("You gave up farm and got 100.00 coins back."));
        }
    }

    @Test
    void membersGuestsResignAndBorderInThePanel() {
        try (Running server = new Running(dir)) {
            rented(server);
            server.run("join bob", "join carol", "alice /estates", "act alice members", "act alice add");
            assertTrue(server.run("answer alice bob").contains("bob is now a member of farm."));
            // Choosing bob from the member list and then remove asks a question, which answer 1
            // confirms.
            server.run("alice /estates", "act alice members", "act alice members-list bob", "act alice remove");
            String removed = server.run("answer alice 1");
            assertTrue(removed.contains("bob is no longer a member of farm.") && removed.contains("No members"),
                    removed);

            // guest-duration 2 is chosen before add-guest opens the picker.
            server.run("act alice detail", "act alice guests", "act alice guest-duration 2");
            String picker = server.run("act alice add-guest");
            assertTrue(picker.contains("[picker] Choose a guest") && picker.contains("bob, carol"), picker);
            String guest = server.run("answer alice bob");
            // bob appears as entry 3 with a guest- action, so act 3 below picks him for removal.
            assertTrue(guest.contains("bob is a guest of farm until") && guest.contains("[3] bob {guest-"), guest);
            server.run("act alice 3");
            assertTrue(server.run("answer alice 1").contains("bob is no longer a guest of farm."));

            // A member sees the plot and may resign after a confirmation.
            server.run("alice /estates add carol", "carol /estates");
            String resign = server.run("act carol resign");
            assertTrue(resign.contains("Stop being a member of farm?"), resign);
            assertTrue(server.run("answer carol 1").contains("You are no longer a member of farm."));

            server.run("perm alice vystormestates.teleport true", "tp alice world 50 64 50", "alice /estates");
            // teleport from 50 64 50 is proven by the enter message for farm that it triggers.
            assertTrue(server.run("act alice teleport").contains("[alice action bar] farm of alice"));
            server.run("alice /estates");
            assertTrue(server.run("act alice show").contains("Showing the border of farm."));
            server.run("alice /estates");
            // The market button leads to the market panel.
            assertTrue(server.run("act alice market").contains("=== Plot market"));
        }
    }

    @Test
    void chestMenusForAClientWithoutPanels() {
        try (Running server = new Running(dir)) {
            server.plot("rent 100 7d");
            server.run("join bob nopanels", "join carol nopanels", "money bob 1000",
                    "perm bob vystormestates.teleport true", "bob /estates market farm", "click bob 20", "tick 1");
            // Slot 0 of bob's overview chest is his only plot, farm.
            server.run("answer bob 1", "bob /estates", "click bob 0");
            String detail = server.run("tick 1", "view bob");
            // The expected layout of the rent detail chest, slot by slot.
            for (String button : new String[]{"slot 10: Extend rent", "slot 11: Auto-renew: off",
                    "slot 12: Members (0)", "slot 13: Show border", "slot 14: Teleport",
                    "slot 15: Offer for resale", "slot 16: Leave plot", "slot 20: Guests (0)",
                    "slot 21: Rights", "slot 23: Transfer"}) {
                assertTrue(detail.contains(button), button + "\n" + detail);
            }
            assertTrue(server.run("click bob 11", "tick 1").contains("Auto-renew for farm is on"));
            // In the chest, Extend pays straight away with no question first.
            assertTrue(server.run("click bob 10", "tick 1").contains("You paid 100.00 coins"));

            // Slot 12 opens the members chest and slot 49 asks for a name to add.
            server.run("click bob 12", "tick 1", "click bob 49", "tick 1");
            assertTrue(server.run("answer bob carol").contains("carol is now a member of farm."));
            server.run("bob /estates", "click bob 0", "tick 1", "click bob 12", "tick 1");
            // Slot 0 of the members chest now holds carol, and a click removes her without a
            // question.
            String removed = server.run("click bob 0", "tick 1", "view bob");
            assertTrue(removed.contains("carol is no longer a member of farm."), removed);

            server.run("click bob 45", "tick 1", "click bob 20", "tick 1", "click bob 47", "tick 1");
            // After the clicks on 45, 20 and 47, the guests chest's add button at 49 reads one day
            // of access.
            assertTrue(server.run("view bob").contains("slot 49: Add guest [Access for 1 day]"));
            server.run("click bob 49", "tick 1");
            assertTrue(server.run("answer bob carol").contains("carol is a guest of farm until"));
            // Removing a guest asks first, unlike removing a member.
            assertTrue(server.run("click bob 0", "tick 1").contains("Remove carol as a guest of farm?"));
            assertTrue(server.run("answer bob 1").contains("carol is no longer a guest of farm."));

            server.run("bob /estates", "click bob 0", "tick 1", "click bob 15", "tick 1");
            assertTrue(server.run("answer bob 300").contains("farm is offered for 300.00 coins"));
            server.run("bob /estates", "click bob 0", "tick 1");
            // The same slot 15 first offers farm for resale and then withdraws the offer.
            assertTrue(server.run("click bob 15", "tick 1").contains("The offer for farm is withdrawn."));
            assertTrue(server.run("click bob 13", "tick 1").contains("Showing the border of farm."));
            server.run("bob /estates", "click bob 0", "tick 1", "click bob 23", "tick 1");
            assertTrue(server.run("answer bob carol").contains("Plot farm now belongs to carol."));
            // carol, now owning farm, leaves it through slot 16 and a confirmation.
            server.run("carol /estates", "click carol 0", "tick 1", "click carol 16", "tick 1");
            assertTrue(server.run("answer carol 1").contains("You gave up farm and got"));
            // A click on an empty slot does nothing.
            assertFalse(server.run("bob /estates", "click bob 8", "tick 1").contains("[bob] "));
        }
    }

    @Test
    void thePlotMenuSwitchTurnsItOff() {
        try (Running server = new Running(dir)) {
            rented(server);
            // Turning the switch off resends the command list without the menu, drops the menu
            // sub-command and the main menu entry, and lets bare /estates print the help;
            // switching it on brings the menu back.
            String off = server.run("switch VystormEstates plot-menu off");
            assertTrue(off.contains("Command list sent again to alice: info list"), off);
            assertTrue(server.run("alice /estates").contains("/estates info [plot]"));
            assertTrue(server.run("alice /estates menu").contains("Unknown sub-command: menu."));
            assertTrue(server.run("menu alice plots").contains("No menu entry plots"));
            server.run("switch VystormEstates plot-menu on");
            assertTrue(server.run("alice /estates menu").contains("=== My plots (1)"));
        }
    }
}
