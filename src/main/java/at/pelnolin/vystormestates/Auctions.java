/*
 * Keeps plot auctions and queued bid refunds in memory and rewrites one YAML file after every
 * change. Records that fail to parse at load are kept raw and written back unchanged on each save,
 * so a save never drops them. Every mutating method changes memory first, calls save, and on
 * IOException restores the previous entries and rethrows, so memory matches what was last written.
 * Outbid or cancelled bids become Refund entries that payRefunds pays later through the caller's
 * deposit callback.
 */
package at.pelnolin.vystormestates;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class Auctions {
    /**
     * A null plotId matches any non-null plot. For next, with a bid of 100 and increment 0.005 the
     * step is raised to 0.01, giving 100.01; with no bid it returns the minimum.
     */
    record Auction(String plot, long end, double minimum, UUID bidder, String bidderName, double bid, int bids, UUID plotId) {
        Auction(String plot, long end, double minimum, UUID bidder, String bidderName, double bid, int bids) {
            this(plot, end, minimum, bidder, bidderName, bid, bids, null);
        }
        boolean matches(Plot candidate) { return candidate != null && (plotId == null || plotId.equals(candidate.id)); }
        boolean hasBid() { return bidder != null; }
        double next(double increment) { return hasBid() ? bid + Math.max(0.01, increment) : minimum; }
    }

    /**
     * The code is one of unknown, closed, own, low or ok; outbid holds the previous auction only
     * when it had a bidder.
     */
    record BidResult(String code, Auction auction, Auction outbid) {}
    /**
     * nextBid is the bid that displaced this one, or 0 when the auction was removed; processing is
     * true once a deposit has been started and saved.
     */
    record Refund(UUID player, String plot, double amount, double nextBid, boolean processing) {}
    /**
     * Keyed by the raw YAML key and compared without case, so running finds a suspended entry
     * whatever case the caller uses.
     */
    private final Map<String, Object> damaged = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> damagedRefunds = new HashMap<>();
    private final Map<UUID, Refund> refunds = new LinkedHashMap<>();
    private final Path file; private final AtomicFilesInterface files;
    /**
     * Non-null only while the file on disk had a YAML error at load and has not yet been
     * rewritten.
     */
    private final Map<String, Auction> auctions = new TreeMap<>(); private final Logger logger; private String problem;

    Auctions(Path file, AtomicFilesInterface files) { this(file, files, null); }
    Auctions(Path file, AtomicFilesInterface files, Logger logger) {
        this.file = file;
        this.files = files;
        this.logger = logger;
        if (!Files.exists(file)) return;
        // On a YAML error nothing is loaded, so the first save writes only the state built since,
        // after calling YamlCheck.backup.
        problem = YamlCheck.problem(file.toFile()); if (problem != null) { if (logger != null) logger.severe(file.getFileName() + " has a YAML error at " + problem + "; its auctions are not loaded. The file stays as it is until an auction changes, then it is copied aside first."); return; }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        ConfigurationSection pending = yaml.getConfigurationSection("refunds");
        if (pending != null) for (String id : pending.getKeys(false)) try {
            ConfigurationSection r = pending.getConfigurationSection(id);
            // A malformed player UUID or id also throws IllegalArgumentException, so every bad row
            // lands in damagedRefunds.
            if (r == null || !Double.isFinite(r.getDouble("amount")) || r.getDouble("amount") <= 0 || !r.isString("player") || !r.isString("plot")) throw new IllegalArgumentException("Invalid refund");
            refunds.put(UUID.fromString(id), new Refund(
                    UUID.fromString(r.getString("player")), r.getString("plot"), r.getDouble("amount"), r.getDouble("next-bid"), r.getBoolean("processing")));
            // A refund still marked processing is loaded as is; payRefunds skips it, so it stays
            // queued until the file is edited.
            if (r.getBoolean("processing") && logger != null) logger.warning("Check the economy ledger for interrupted refund " + id + " before retrying it.");
        } catch (IllegalArgumentException invalid) { damagedRefunds.put(id, pending.get(id)); if (logger != null) logger.severe("Repair invalid refund " + id + " in auctions.yml and reload."); }
        ConfigurationSection all = yaml.getConfigurationSection("auctions");
        if (all != null) for (String key : all.getKeys(false)) try {
            ConfigurationSection s = all.getConfigurationSection(key);
            if (s == null) throw new IllegalArgumentException("Expected an auction record");
            String bidder = s.getString("bidder", "");
            // Entries are keyed by the lower-cased key, while damaged keeps the key as written.
            auctions.put(key(key), new Auction(s.getString("plot", key), s.getLong("end"), s.getDouble("minimum"),
                    bidder.isEmpty() ? null : UUID.fromString(bidder), s.getString("bidder-name", ""), s.getDouble("bid"), s.getInt("bids"), s.contains("plot-id") ? UUID.fromString(s.getString("plot-id")) : null));
        } catch (IllegalArgumentException invalid) { damaged.put(key, all.get(key)); if (logger != null) logger.severe("Auction " + key + " is suspended: " + invalid + ". Repair auctions.yml and reload Estates."); }
    }

    /**
     * Locale.ROOT keeps keys independent of the server's default locale.
     */
    static String key(String plot) { return plot.toLowerCase(Locale.ROOT); }
    Optional<Auction> of(String plot) { return Optional.ofNullable(auctions.get(key(plot))); }
    /**
     * Suspended records count as running so start cannot replace one with a fresh auction.
     */
    boolean running(String plot) { return damaged.containsKey(plot) || auctions.containsKey(key(plot)); }
    /**
     * Sorted soonest end first; due returns ended auctions in key order.
     */
    List<Auction> all() { return auctions.values().stream().sorted(Comparator.comparingLong(Auction::end)).toList(); }
    List<Auction> due(long now) { return auctions.values().stream().filter(a -> a.end() <= now).toList(); }

    boolean start(String plot, long end, double minimum) throws IOException { return start(plot, null, end, minimum); }
    boolean start(String plot, UUID plotId, long end, double minimum) throws IOException {
        if (running(plot)) return false;
        // A negative minimum is stored as 0.
        auctions.put(key(plot), new Auction(plot, end, Math.max(0, minimum), null, "", 0, 0, plotId));
        try { save(); return true; } catch (IOException failure) { auctions.remove(key(plot)); throw failure; }
    }

    BidResult bid(String plot, UUID bidder, String name, double amount, long now, double increment, long extendWithin, long extendBy) throws IOException {
        Auction a = auctions.get(key(plot));
        if (a == null) return new BidResult("unknown", null, null);
        if (a.end() <= now) return new BidResult("closed", a, null);
        // The current leader cannot raise their own bid.
        if (bidder.equals(a.bidder())) return new BidResult("own", a, null);
        // The positive check matters when the minimum is 0 and there is no bid yet.
        if (!Double.isFinite(amount) || amount < a.next(increment) || amount <= 0) return new BidResult("low", a, null);
        // Example: end 1000, now 950, extendWithin 60, extendBy 120 leaves 50 remaining, under 60,
        // so the end becomes 1070. A late bid never moves the end earlier.
        long end = a.end() - now < extendWithin ? Math.max(a.end(), now + extendBy) : a.end();
        Auction next = new Auction(a.plot(), end, a.minimum(), bidder, name, amount, a.bids() + 1, a.plotId());
        auctions.put(key(plot), next);
        // Returns null when there was no previous bidder; removing a null key on rollback then
        // changes nothing.
        UUID receipt = queueRefund(a, amount);
        try { save(); } catch (IOException failure) { refunds.remove(receipt); auctions.put(key(plot), a); throw failure; }
        return new BidResult("ok", next, a.hasBid() ? a : null);
    }

    Auction remove(String plot) throws IOException { return remove(plot, false); }
    Auction remove(String plot, boolean refundBid) throws IOException {
        Auction a = auctions.remove(key(plot));
        if (a == null) return null;
        // A refund queued here gets nextBid 0 because no bid displaced it.
        UUID receipt = refundBid ? queueRefund(a, 0) : null;
        try { save(); return a; } catch (IOException failure) { refunds.remove(receipt); auctions.put(key(plot), a); throw failure; }
    }

    private UUID queueRefund(Auction a, double nextBid) {
        if (!a.hasBid()) return null;
        UUID id = UUID.randomUUID();
        refunds.put(id, new Refund(a.bidder(), a.plot(), a.bid(), nextBid, false));
        return id;
    }

    void payRefunds(Predicate<Refund> deposit, Consumer<Refund> receipt) throws IOException {
        // Iterates over a copy because the loop replaces and removes entries in refunds.
        for (var entry : Map.copyOf(refunds).entrySet()) {
            UUID id = entry.getKey(); Refund r = entry.getValue();
            if (r.processing()) continue;
            Refund busy = new Refund(r.player(), r.plot(), r.amount(), r.nextBid(), true);
            refunds.put(id, busy);
            // The processing flag is saved before any deposit, so a crash mid-payment leaves a
            // processing entry that is skipped and logged on the next load.
            try { save(); } catch (IOException failure) { refunds.put(id, r); throw failure; }
            // When deposit throws, the entry stays processing in memory and on disk, because
            // whether money moved is unknown.
            boolean paid; try { paid = deposit.test(r); } catch (RuntimeException uncertain) { if (logger != null) logger.log(Level.SEVERE, "Check the economy ledger for refund " + id, uncertain); continue; }
            // A false result puts the original entry back so a later call retries it.
            if (paid) refunds.remove(id); else refunds.put(id, r);
            try { save(); } catch (IOException failure) { refunds.put(id, busy); throw failure; }
            // The receipt runs only after the removal has been saved.
            if (paid) receipt.accept(r);
        }
    }

    Collection<String> damagedNames() { return List.copyOf(damaged.keySet()); }
    /**
     * Counts auctions where the player is the current highest bidder.
     */
    long leading(UUID player) { return auctions.values().stream().filter(a -> player.equals(a.bidder())).count(); }

    /**
     * Builds the whole file fresh each time, writing damaged records first so valid entries are
     * set after them.
     */
    private void save() throws IOException {
        YamlConfiguration y = new YamlConfiguration();
        y.createSection("auctions");
        damaged.forEach((key, raw) -> y.set("auctions." + key, raw));
        damagedRefunds.forEach((id, raw) -> y.set("refunds." + id, raw));
        refunds.forEach((id, r) -> { var row = y.createSection("refunds." + id); row.set("player", r.player().toString()); row.set("plot", r.plot()); row.set("amount", r.amount()); row.set("next-bid", r.nextBid()); row.set("processing", r.processing()); });
        auctions.forEach((key, a) -> {
            String p = "auctions." + key + ".";
            y.set(p + "plot-id", a.plotId() == null ? null : a.plotId().toString());
            y.set(p + "plot", a.plot());
            y.set(p + "end", a.end());
            y.set(p + "minimum", a.minimum());
            y.set(p + "bidder", a.bidder() == null ? "" : a.bidder().toString());
            y.set(p + "bidder-name", a.bidderName());
            y.set(p + "bid", a.bid());
            y.set(p + "bids", a.bids());
        });
        Files.createDirectories(file.getParent());
        // The backup runs at most once, because problem is cleared on every save whether or not
        // the file existed.
        if (problem != null && Files.exists(file)) YamlCheck.backup(file.toFile(), logger); problem = null;
        files.write(file, y.saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
