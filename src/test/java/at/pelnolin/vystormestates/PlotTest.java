/*
 * Unit checks of Plot's arithmetic and access rules without a server: extending a rental,
 * refunding, granting guests and deciding may. Each test builds a fresh plot with owned and sets
 * fields directly to reach each case; times are plain numbers.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlotTest {
    static final UUID OWNER = UUID.randomUUID(), MEMBER = UUID.randomUUID(), GUEST = UUID.randomUUID(), OTHER = UUID.randomUUID();

    /**
     * A plot spanning 0..9 on each axis in world w, owned by OWNER.
     */
    static Plot owned(Plot.Mode mode, double price, long period, long maxAhead) {
        Plot plot = new Plot("Farm", "w", 0, 0, 0, 9, 9, 9, mode, price, period, maxAhead);
        plot.handOver(OWNER, "Owner");
        return plot;
    }

    @Test
    void extendsFromExpiryOrNowWithinMaxAhead() {
        // Price 40, period 50, max-ahead 100, at now 100: from expiry 150 the new end is 200,
        // exactly 100 ahead, so a max-ahead of 99 gives -1; a zero period also gives -1.
        Plot plot = owned(Plot.Mode.RENT, 40, 50, 100);
        plot.until = 150;
        assertEquals(200, plot.extendedUntil(100)); // from the current expiry, exactly max-ahead
        plot.maxAhead = 99;
        assertEquals(-1, plot.extendedUntil(100));
        plot.until = 50;
        assertEquals(150, plot.extendedUntil(100)); // lapsed: from now, lapsed time not charged
        plot.until = 150;
        plot.owner = null;
        assertEquals(150, plot.extendedUntil(100)); // unowned: a stale expiry does not count
        plot.owner = OWNER;
        plot.period = 0;
        assertEquals(-1, plot.extendedUntil(100));
    }

    @Test
    void refundsPurchaseOrRemainingPaidTimeTimesFraction() {
        Plot buy = owned(Plot.Mode.BUY, 200, 10, 30);
        assertEquals(100, buy.refund(0, 0.5)); // nothing recorded: the price
        buy.recordPayment(0, 160);
        assertEquals(80, buy.refund(0, 0.5));

        // Price 40 per period 10, with payments of 100 recorded at 20 and 30: at 5 the refund is
        // 20 + 100 + 100 = 220, times 0.5 gives 110, and at 30 nothing is left.
        Plot rent = owned(Plot.Mode.RENT, 40, 10, 30);
        rent.recordPayment(20, 100);
        rent.recordPayment(30, 100);
        // 5..10 is legacy balance at the price (20), then two full payments.
        assertEquals(110, rent.refund(5, 0.5), 1e-9);
        assertEquals(50, rent.refund(25, 1), 1e-9); // half of the last period left
        assertEquals(0, rent.refund(30, 1));
    }

    @Test
    void grantGuestKeepsMaximumAndLimitButRenews() {
        Plot plot = owned(Plot.Mode.RENT, 40, 10, 30);
        plot.members.add(MEMBER);
        // Arguments are who, now, duration, longest duration and guest limit, as the cases show:
        // owner and member are refused, durations of 0 or above two hours are refused, and a limit
        // of 1 admits one guest.
        long hour = 3_600_000;
        assertFalse(plot.grantGuest(OWNER, 0, hour, 2 * hour, 1));
        assertFalse(plot.grantGuest(MEMBER, 0, hour, 2 * hour, 1));
        assertFalse(plot.grantGuest(GUEST, 0, 2 * hour + 1, 2 * hour, 1));
        assertFalse(plot.grantGuest(GUEST, 0, 0, 2 * hour, 1));
        assertTrue(plot.grantGuest(GUEST, 0, hour, 2 * hour, 1));
        assertFalse(plot.grantGuest(OTHER, 0, hour, 2 * hour, 1)); // limit reached
        assertTrue(plot.grantGuest(GUEST, 10, 2 * hour, 2 * hour, 1)); // renewal despite the full list
        assertEquals(10 + 2 * hour, plot.guests.get(GUEST));
        assertTrue(plot.grantGuest(OTHER, 10 + 2 * hour, hour, 2 * hour, 1)); // expired guest frees the slot
        assertEquals(Set.of(OTHER), plot.guests.keySet());
    }

    @Test
    void mayFollowsOwnerMemberGuestAndEachRole() {
        Plot plot = owned(Plot.Mode.RENT, 40, 10, 30);
        plot.members.add(MEMBER);
        plot.guests.put(GUEST, 100L);
        // Each role goes to a new holder, who must pass for that role alone. The three flags of
        // the longer may switch off members, guests and roles in that order, while the owner
        // passes with all three off.
        for (Plot.Role role : Plot.Role.values()) {
            UUID holder = UUID.randomUUID();
            assertTrue(plot.grantRole(holder, role, true));
            for (Plot.Role asked : Plot.Role.values()) assertEquals(role == asked, plot.may(holder, asked, 50), role + " asks " + asked);
            assertFalse(plot.may(holder, role, 50, true, true, false));
            assertTrue(plot.may(OWNER, role, 50, false, false, false));
            assertTrue(plot.may(MEMBER, role, 50));
            assertFalse(plot.may(MEMBER, role, 50, false, true, true));
            assertTrue(plot.may(GUEST, role, 99));
            assertFalse(plot.may(GUEST, role, 100)); // gone once now reaches the stored time
            assertFalse(plot.may(GUEST, role, 50, true, false, true));
            assertFalse(plot.may(OTHER, role, 50));
        }
        plot.owner = null;
        assertFalse(plot.may(MEMBER, Plot.Role.VISITOR, 50)); // an unowned plot grants nothing
    }
}
