package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every step opens auctions.yml afresh, so each rule also holds for what was saved. */
class AuctionsTest {
    static final UUID ANN = UUID.randomUUID(), BEN = UUID.randomUUID();
    @TempDir Path dir;

    Auctions open() { return new Auctions(dir.resolve("auctions.yml"), new AtomicFilesInterface()); }

    /** Farm ends at 1000 with minimum 50; bids raise by 10, and a bid within 60 of the end moves it to now + 120. */
    String bid(UUID bidder, double amount, long now) throws IOException {
        return open().bid("Farm", bidder, bidder.toString(), amount, now, 10, 60, 120).code();
    }

    @BeforeEach
    void start() throws IOException {
        open().start("Farm", 1000, 50);
    }

    @Test
    void bidsBelowTheNextStepAreRefused() throws IOException {
        assertEquals("low", bid(ANN, 49.99, 0));
        assertEquals("ok", bid(ANN, 50, 0));
        assertEquals("low", bid(BEN, 59.99, 0));
        assertEquals("ok", bid(BEN, 60, 0));
        // A zero increment still demands one cent more.
        assertEquals("low", open().bid("Farm", ANN, "Ann", 60, 0, 0, 60, 120).code());
        open().start("Shed", 1000, 0);
        assertEquals("low", open().bid("Shed", ANN, "Ann", 0, 0, 0, 60, 120).code());
    }

    @Test
    void highestBidderCannotRaiseOwnBid() throws IOException {
        assertEquals("ok", bid(ANN, 50, 0));
        assertEquals("own", bid(ANN, 80, 0));
        assertEquals(50, open().of("Farm").orElseThrow().bid());
    }

    @Test
    void lateBidExtendsTheEnd() throws IOException {
        assertEquals("ok", bid(ANN, 50, 940)); // 60 left: not late yet
        assertEquals(1000, open().of("Farm").orElseThrow().end());
        assertEquals("ok", bid(BEN, 60, 950));
        assertEquals(1070, open().of("farm").orElseThrow().end());
        // An extension shorter than the time left keeps the end where it was.
        assertEquals("ok", open().bid("Farm", ANN, "Ann", 70, 1020, 10, 60, 30).code());
        assertEquals(1070, open().of("Farm").orElseThrow().end());
        assertEquals("closed", bid(BEN, 80, 1070));
    }

    @Test
    void outbidBidIsQueuedForRefundOnce() throws IOException {
        assertEquals("ok", bid(ANN, 50, 0));
        assertEquals(ANN, open().bid("Farm", BEN, "Ben", 60, 0, 10, 60, 120).outbid().bidder());
        List<Auctions.Refund> paid = new ArrayList<>(), receipts = new ArrayList<>();
        open().payRefunds(paid::add, receipts::add);
        assertEquals(List.of(new Auctions.Refund(ANN, "Farm", 50, 60, false)), paid);
        assertEquals(paid, receipts);
        open().payRefunds(paid::add, receipts::add);
        assertEquals(1, paid.size()); // paid refunds are gone from the file
    }
}
