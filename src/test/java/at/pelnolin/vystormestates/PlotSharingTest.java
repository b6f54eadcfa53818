/*
 * Checks membership, timed guest access and per-player rights on plot farm through chat commands,
 * the player menu and the menu dialog, reading the replies from the returned output. bobOwnsFarm
 * builds the shared starting state and is also used by PlotProtectionTest; the server it returns
 * stays open, so each caller closes it. One test edits config.yml and reloads, and another breaks
 * estates.yml to check that a failed save undoes the change.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Members, guests and roles of plot "farm", which bob bought; carl and dave are strangers. */
class PlotSharingTest {
    @TempDir
    Path dir;

    /** Plot farm bought by bob, carl and dave online, all three with the use permission. */
    static Running bobOwnsFarm(Path dir) {
        Running server = new Running(dir);
        server.plot("buy 0");
        String bought = server.run("join bob", "join carl", "join dave", "perm bob vystormestates.use true",
                "perm carl vystormestates.use true", "perm dave vystormestates.use true",
                "bob /estates market farm", "act bob buy", "answer bob 1", "answer bob Confirm");
        assertTrue(bought.contains("[bob] You bought farm"), bought);
        return server;
    }

    @Test
    void membersAreAddedRemovedAndResign() {
        try (Running server = bobOwnsFarm(dir)) {
            // Zed never joined, the bare add lacks a player, and carl cannot manage farm; carl is
            // made a guest before becoming a member, so the guest list reads zero and the second
            // guest grant is refused.
            String added = server.run("bob /estates add zed farm", "bob /estates add",
                    "carl /estates add dave farm", "bob /estates guest carl 1h farm", "bob /estates add carl",
                    "bob /estates guests farm", "bob /estates guest carl 1h farm", "bob /estates info farm");
            assertTrue(added.contains("[bob] No player named zed has played here."), added);
            assertTrue(added.contains("[bob] Usage: /estates add <player> [plot]"), added);
            assertTrue(added.contains("[carl] You do not manage this plot."), added);
            assertTrue(added.contains("[bob] carl is now a member of farm."), added);
            // Made a member, carl is no longer a guest, and a member can't be made one.
            assertTrue(added.contains("[bob] Guests of farm (0):"), added);
            assertTrue(added.contains("[bob] That player cannot be a guest here"), added);
            assertTrue(added.contains("[bob] Members: carl"), added);

            // The owner cannot resign; carl's second resign fails because the first already
            // removed him, and he is re-added so that remove has someone to take off.
            String resigned = server.run("bob /estates resign farm", "carl /estates resign farm",
                    "carl /estates resign farm", "bob /estates add carl farm", "bob /estates remove carl farm");
            assertTrue(resigned.contains("[bob] You own this plot; leave or sell it instead."), resigned);
            assertTrue(resigned.contains("[carl] You are no longer a member of farm."), resigned);
            assertTrue(resigned.contains("[carl] You are not a member of farm."), resigned);
            assertTrue(resigned.contains("[bob] carl is no longer a member of farm."), resigned);
        }
    }

    @Test
    void thePlayerMenuTogglesMembershipOfThePlotTheViewerStandsIn() {
        try (Running server = bobOwnsFarm(dir)) {
            // Bob stands at 5 64 5 inside farm, so the menu offers the entry; choosing it adds
            // carl, and the next menu offers removal.
            String menu = server.run("tp bob world 5 64 5", "pmenu bob carl", "pmenu bob carl plot-member",
                    "pmenu bob carl", "bob /estates info farm");
            assertTrue(menu.contains("[1] Add carl to farm {plot-member}"), menu);
            assertTrue(menu.contains("[bob] carl is now a member of farm."), menu);
            assertTrue(menu.contains("[1] Remove carl from farm {plot-member}"), menu);
            assertTrue(menu.contains("[bob] Members: carl"), menu);
            // Choosing the entry again removes carl; carl does not own farm, and at 50 64 50 bob
            // stands in no plot.
            String off = server.run("pmenu bob carl plot-member", "pmenu carl dave", "tp bob world 50 64 50",
                    "pmenu bob carl");
            assertTrue(off.contains("[bob] carl is no longer a member of farm."), off);
            // Not the owner, or outside every plot: the entry is not offered.
            assertTrue(off.contains("[carl] [player menu] dave: (nothing to do)"), off);
            assertTrue(off.contains("[bob] [player menu] carl: (nothing to do)"), off);
        }
    }

    @Test
    void guestsKeepToTheLimitsAndLapseOnTheTick() throws Exception {
        // The server is opened outside the try and closed by try (server), so estates.yml can
        // still be read after closing; the UUIDs are looked up while it runs, for searching that
        // file.
        Running server = bobOwnsFarm(dir);
        String carl = Bukkit.getOfflinePlayer("carl").getUniqueId().toString();
        String dave = Bukkit.getOfflinePlayer("dave").getUniqueId().toString();
        try (server) {
            // 8d is over the 7d limit and 1x is no duration, and both get the same hint; zed is
            // unknown; carl gets 2 seconds and dave an hour, making two guests.
            String granted = server.run("bob /estates guest carl 8d farm", "bob /estates guest carl 1x farm",
                    "bob /estates guest zed 1h", "bob /estates guest carl 2s farm", "bob /estates guest dave 1h farm",
                    "bob /estates guests");
            assertTrue(granted.contains("[bob] Give a duration such as 1h or 1d, at most 7d."), granted);
            assertTrue(granted.contains("[bob] No player named zed has played here."), granted);
            assertTrue(granted.contains("[bob] Guests of farm (2):"), granted);
            assertTrue(granted.contains("[bob] - dave until"), granted);
            Path config = server.data("config.yml");
            // Lowering max-per-plot from 10 to 2 and reloading makes erin a third guest, over the
            // limit.
            Files.writeString(config, Files.readString(config).replace("max-per-plot: 10", "max-per-plot: 2"));
            String full = server.run("/estates reload", "join erin", "bob /estates guest erin 1h farm");
            assertTrue(full.contains("[bob] That player cannot be a guest here (at most 2 guests)."), full);

            // Waits past carl's 2-second grant on the real clock, so the list holds only dave and
            // carl's door click is refused.
            Thread.sleep(2100);
            String lapsed = server.run("bob /estates guests farm", "setblock world 5 64 5 oak_door",
                    "rclick carl 5 64 5", "tick 600");
            assertTrue(lapsed.contains("[bob] Guests of farm (1):"), lapsed);
            assertFalse(lapsed.contains("- carl until"), lapsed);
            assertTrue(lapsed.contains("[carl action bar] This plot is protected."), lapsed);
        }
        // The tick took carl's lapsed time out of the file.
        String data = Files.readString(server.data("estates.yml"));
        assertFalse(data.contains(carl), data);
        assertTrue(data.contains(dave), data);
    }

    @Test
    void rolesAreGrantedByCommandAndDialogAndRolledBackWhenTheSaveFails() throws Exception {
        try (Running server = bobOwnsFarm(dir)) {
            // fly and maybe are neither a right nor on or off, and the bare role lacks both, so
            // all three get the usage line; the list then shows the one right saved for carl.
            String roles = server.run("bob /estates role carl visitor on farm", "bob /estates role carl fly on",
                    "bob /estates role carl build maybe", "bob /estates role zed build on", "bob /estates role carl",
                    "carl /estates role dave build on farm", "bob /estates roles farm");
            assertTrue(roles.contains("[bob] Rights of carl on farm saved."), roles);
            assertTrue(roles.contains("[bob] Usage: /estates role player visitor|container|build on|off [plot]"), roles);
            assertTrue(roles.contains("[bob] No player named zed has played here."), roles);
            assertTrue(roles.contains("[carl] You do not manage this plot."), roles);
            assertTrue(roles.contains("[bob] - carl: visitor"), roles);

            // The first dialog answer lacks on or off, so the hint and the usage appear; the
            // second try saves dave's build right.
            String dialog = server.run("bob /estates menu", "act bob roles", "answer bob dave build",
                    "bob /estates menu", "act bob roles", "answer bob dave build on", "bob /estates roles farm");
            assertTrue(dialog.contains("[bob]   Type: player right on|off (rights: visitor, container, build)"), dialog);
            assertTrue(dialog.contains("[bob] Usage: /estates role player visitor|container|build on|off [plot]"), dialog);
            assertTrue(dialog.contains("[bob] Rights of dave on farm saved."), dialog);
            assertTrue(dialog.contains("[bob] - dave: build"), dialog);

            // A hand-broken estates.yml makes storage read-only on reload: the change is undone.
            Files.writeString(server.data("estates.yml"), "plots: [oops");
            // With storage read-only, turning dave's build off and giving carl container both
            // fail. The list still shows dave with build and carl with visitor alone, and the
            // newline rules out an added right. Dave can also still break inside farm.
            String failed = server.run("/estates reload", "bob /estates role dave build off farm",
                    "bob /estates role carl container on farm", "bob /estates roles farm", "setblock world 1 64 1 stone", "break dave 1 64 1");
            assertTrue(failed.contains("[bob] The rights could not be saved; nothing changed."), failed);
            assertTrue(failed.contains("[bob] - dave: build"), failed);
            assertTrue(failed.contains("[bob] - carl: visitor\n"), failed);
            assertTrue(failed.contains("break: STONE at world 1 64 1 broken"), failed);
        }
    }
}
