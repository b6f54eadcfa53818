/*
 * Checks sign handling on a scripted server, with the run lines separated by | as the sign's text
 * lines: a first line of [estate] or [plot] links the sign to the plot named on the next line or,
 * for [plot] without a name, to the plot at the sign's position. Linked signs then show the plot's
 * state and price, right clicks rent, extend, buy or show info, and only admins may place or break
 * them; the links are kept in estates.yml.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** [estate] and [plot] signs: linking, the state they show, clicks and breaking. */
class EstatesSignsTest {
    @TempDir
    Path dir;

    @Test
    void signsLinkByNameOrByThePlotBelow() throws Exception {
        // The server is held outside the try so its data folder can still be read once it has
        // stopped.
        Running server = new Running(dir);
        try (server) {
            server.plot("rent 100 1d");
            String linked = server.run("sign alice 0 65 0 [estate]|farm", "sign alice 5 65 5 [plot]",
                    "sign alice 30 65 0 [plot]|nope", "tick 1", "block world 5 65 5");
            assertTrue(linked.contains("[alice] Sign linked to plot farm.\nsign: world 0 65 0"), linked);
            assertTrue(linked.contains("[alice] Sign linked to plot farm.\nsign: world 5 65 5"), linked);
            assertTrue(linked.contains("[alice] There is no plot named 'nope'."), linked);
            // The front shows the tag, the plot name, the state and the price with its period.
            assertTrue(linked.contains("front: [Estate] | farm | For rent | 100.00 coins/1d"), linked);
            // A player without admin is refused and the sign keeps no text.
            String refused = server.run("join bob", "sign bob 1 65 0 [Plot]|farm", "block world 1 65 0");
            assertTrue(refused.contains("[bob] You may not do that.\nsign: cancelled"), refused);
            assertTrue(refused.contains("front:  |  |  | "), refused);
        }
        // estates.yml is written in the background; stopping waits for it.
        assertTrue(Files.readString(server.data("estates.yml")).contains("- world;5;65;5"));
    }

    @Test
    void signsShowTheStateAndClicksTakeExtendOrInform() {
        try (Running server = new Running(dir)) {
            // The third argument, 2d, is how far ahead the rent may be paid.
            server.plot("rent 100 1d 2d");
            server.make(20, "yard buy 200");
            server.run("join bob", "money bob 500", "join cy", "money cy 500",
                    "sign alice 0 65 0 [estate]|farm", "sign alice 20 65 0 [estate]|yard", "tick 1");
            // Renting takes 100 from bob's 500, and the sign then shows him as the owner.
            String rent = server.run("rclick bob 0 65 0", "balance bob", "block world 0 65 0");
            assertTrue(rent.contains("[bob] You rented farm for 100.00 coins, until "), rent);
            assertTrue(rent.contains("bob has 400.00 coins"), rent);
            assertTrue(rent.contains("front: [Estate] | farm | bob | "), rent);
            // The owner's own click extends once; a second period would pass max-ahead 2d.
            String extend = server.run("rclick bob 0 65 0", "rclick bob 0 65 0", "balance bob");
            assertTrue(extend.contains("[bob] You paid 100.00 coins; farm is yours until "), extend);
            assertTrue(extend.contains("[bob] The rent cannot be paid that far ahead."), extend);
            assertTrue(extend.contains("bob has 300.00 coins"), extend);
            // Another player's click and a sneaking click show the plot.
            String info = server.run("rclick cy 0 65 0", "rclick bob 0 65 0 sneak");
            assertTrue(info.contains("[cy] Plot farm (rent, 10×384×10)"), info);
            assertTrue(info.contains("[bob] Plot farm (rent, 10×384×10)"), info);
            // The yard sign changes from For sale at 200, to Sold with bob, to Resale at 300; bob
            // paid 200 of his 300, leaving 100.
            String bought = server.run("block world 20 65 0", "rclick bob 20 65 0", "block world 20 65 0",
                    "bob /estates resell 300 yard", "block world 20 65 0", "balance bob");
            assertTrue(bought.contains("front: [Estate] | yard | For sale | 200.00 coins"), bought);
            assertTrue(bought.contains("front: [Estate] | yard | Sold | bob"), bought);
            assertTrue(bought.contains("front: [Estate] | yard | Resale | 300.00 coins"), bought);
            assertTrue(bought.contains("bob has 100.00 coins"), bought);
        }
    }

    @Test
    void breakingALinkedSignNeedsAdminAndUnlinksIt() throws Exception {
        Running server = new Running(dir);
        try (server) {
            server.plot("rent 100 1d");
            // bob gets the use permission only, not admin.
            server.run("sign alice 0 65 0 [estate]|farm", "join bob", "perm bob vystormestates.use true");
            // The break is cancelled with an action bar message and the sign block stays in place.
            String refused = server.run("break bob 0 65 0", "block world 0 65 0");
            assertTrue(refused.contains("[bob action bar] This plot is protected.\nbreak: cancelled"), refused);
            assertTrue(refused.contains("is OAK_SIGN"), refused);
            String broken = server.run("break alice 0 65 0", "block world 0 65 0");
            assertTrue(broken.contains("is AIR"), broken);
        }
        // Once alice has broken the sign, its position is no longer stored in estates.yml.
        assertFalse(Files.readString(server.data("estates.yml")).contains("world;0;65;0"));
    }
}
