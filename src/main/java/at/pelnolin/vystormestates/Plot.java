/*
 * Models one rectangular estate plot: an inclusive block box in one world, a sale mode and price,
 * and the owner's state. That state covers the paid-up expiry, payment history, members, timed
 * guests, per-player role grants, resale offer and greeting. Permission checks (may, mayBuild),
 * rent timing (extendedUntil, expired, endsSoon) and refunds all read these fields. handOver and
 * clearOwner reset them on a change of owner. write and read persist everything to a Bukkit
 * ConfigurationSection, and read must rebuild members before roles and roles before guests.
 */
package at.pelnolin.vystormestates;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public final class Plot {
    /**
     * RENT plots expire at until and refund by remaining paid time; BUY plots never expire and
     * refund from the purchase amount.
     */
    public enum Mode { RENT, BUY }

    public enum Role { VISITOR, CONTAINER, BUILD }

    /**
     * Per-player grants for players who are neither owner, member nor active guest; each value is
     * an immutable set, and a player with no roles has no entry.
     */
    public final Map<UUID, Set<Role>> roles = new LinkedHashMap<>();
    public record SignAt(String world, int x, int y, int z) {
        /**
         * Returns null when the key does not have exactly four semicolon-separated parts or a
         * coordinate is not an integer, so read can skip bad entries.
         */
        static SignAt parse(String key) {
            String[] p = key.split(";");
            if (p.length != 4) return null;
            try {
                return new SignAt(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            } catch (NumberFormatException ignored) { return null; }
        }

        /**
         * Inverse of parse, e.g. world "w" at 1, 64, -3 gives "w;1;64;-3".
         */
        String key() {
            return world + ";" + x + ";" + y + ";" + z;
        }
    }

    /** Stabile Identität des Plots. */
    UUID id = UUID.randomUUID();
    /**
     * Set by read, defaulting to true when the stored section had no id.
     */
    boolean legacySnapshot;
    public final String name, world;
    public final int minX, minY, minZ, maxX, maxY, maxZ;
    public Mode mode;
    public double price;
    public long period, maxAhead;
    public UUID owner;
    public String ownerName;
    /** Ablaufzeitpunkt; 0 = keiner. */
    public long until;
    /** Frist der offenen Zahlungswarnung; 0 = keine. */
    long warningDeadline;
    /** Wiederherstellungsfrist; 0 = keine. */
    long recoveryUntil;
    /**
     * Zero means no pending inactivity warning; write omits it then.
     */
    long inactivityWarning;
    boolean announceAfterRestore;
    String lastAuctionAward, recoveryReason;
    boolean pendingRestore;
    /**
     * NaN means unset; write omits NaN values and clearOwner resets all three to NaN.
     */
    double legacyRent = Double.NaN, acceptedRent = Double.NaN, paidPurchase = Double.NaN;
    /**
     * Keyed by the end time each rent payment bought, valued with the amount paid; refund treats
     * each entry as covering one period ending at its key.
     */
    private final SortedMap<Long, Double> payments = new TreeMap<>();
    public boolean autoRenew;
    /** Weiterverkaufspreis des Besitzers; 0 = nicht angeboten. */
    public double resalePrice;
    boolean resaleSuspended;
    /** Optionale Begrüßung des Besitzers. */
    public String greeting;

    /**
     * For RENT, entries ending before end minus the larger of maxAhead and period are dropped to
     * bound the history, e.g. maxAhead 30, period 7, end 40 removes keys below 10. Any payment
     * also clears the warning and recovery deadlines.
     */
    void recordPayment(long end, double amount) { if (mode == Mode.BUY) { paidPurchase = amount; } else { payments.headMap(end - Math.max(maxAhead, period)).clear(); payments.put(end, amount); } until = end; recoveryUntil = warningDeadline = 0; }

    /**
     * Guest expiry timestamps; an entry grants access only while its value is greater than now.
     */
    public final Map<UUID, Long> guests = new LinkedHashMap<>();

    public final Set<UUID> members = new LinkedHashSet<>();
    public final List<SignAt> signs = new ArrayList<>();

    /**
     * Corners may be given in any order; each axis is sorted into min and max, so contains and
     * overlaps can assume min <= max.
     */
    public Plot(String name, String world, int ax, int ay, int az, int bx, int by, int bz,
                Mode mode, double price, long period, long maxAhead) {
        this.name = name; this.world = world;
        this.minX = Math.min(ax, bx); this.maxX = Math.max(ax, bx);
        this.minY = Math.min(ay, by); this.maxY = Math.max(ay, by);
        this.minZ = Math.min(az, bz); this.maxZ = Math.max(az, bz);
        this.mode = mode; this.price = price; this.period = period; this.maxAhead = maxAhead;
    }

    /**
     * Bounds are inclusive on every axis.
     */
    public boolean contains(String world, int x, int y, int z) {
        return this.world.equals(world) && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Inclusive box intersection: a plot ending at x 10 overlaps one starting at x 10, but not one
     * starting at 11.
     */
    public boolean overlaps(Plot other) { return world.equals(other.world) && minX <= other.maxX && maxX >= other.minX && minY <= other.maxY && maxY >= other.minY && minZ <= other.maxZ && maxZ >= other.minZ; }

    /**
     * The cast widens the first factor so the product is computed in long, e.g. a 2 by 3 by 4 box
     * gives 24.
     */
    public long volume() { return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1); }

    /** Mitglied gibt seinen Zugang freiwillig zurück; der Besitzer kann das nicht. */
    public boolean resign(UUID player) { return owned() && !player.equals(owner) && members.remove(player); }

    public boolean owned() { return owner != null; }

    public boolean mayBuild(UUID player) { return mayBuild(player, System.currentTimeMillis()); }

    boolean mayBuild(UUID player, long now) { return may(player, Role.BUILD, now); }

    /**
     * Checks every access source; the six-argument form lets callers switch off members, guests or
     * roles individually.
     */
    public boolean may(UUID player, Role role, long now) { return may(player, role, now, true, true, true); }

    public boolean may(UUID player, Role role, long now, boolean membersOn, boolean guestsOn, boolean rolesOn) {
        // && binds tighter than ||, so each source is gated by its own flag, and an unowned plot
        // grants nothing, not even to a stored member.
        return owned() && (player.equals(owner) || membersOn && members.contains(player) || guestsOn && guests.getOrDefault(player, 0L) > now || rolesOn && roles.getOrDefault(player, Set.of()).contains(role));
    }

    /** Besitzer vergibt bestimmte Rechte an Spieler, die weder Mitglied noch aktiver Gast sind. */
    boolean grantRole(UUID player, Role role, boolean enabled) {
        // Refuses players who already have access another way, so a role grant never duplicates
        // owner, member or active-guest access.
        if (!owned() || player.equals(owner) || members.contains(player) || guests.getOrDefault(player, 0L) > System.currentTimeMillis()) return false;
        Set<Role> updated = new LinkedHashSet<>(roles.getOrDefault(player, Set.of()));
        // The 50-player cap only blocks adding a new player; changing roles of an already listed
        // player is always allowed.
        if (enabled && updated.isEmpty() && roles.size() >= 50) return false; // Größe verweigern statt alte Grants lautlos zu löschen
        if (enabled) updated.add(role); else updated.remove(role);
        // Removing the last role drops the player entirely, keeping roles free of empty sets.
        if (updated.isEmpty()) roles.remove(player);
        else roles.put(player, Set.copyOf(updated));
        return true;
    }

    /** Besitzer vergibt zeitlich begrenzten Gastzugang; Mitgliedschaft wird nicht überschrieben. */
    boolean grantGuest(UUID player, long now, long duration, long maximum, int limit) {
        // The last check rejects durations whose end time would overflow long.
        if (!owned() || player.equals(owner) || members.contains(player) || duration <= 0 || duration > maximum || now > Long.MAX_VALUE - duration) return false;
        // Expired guests are purged first so they do not count toward the limit.
        expireGuests(now);
        // An existing guest may be renewed even when the list is full; only new guests are
        // limited.
        if (!guests.containsKey(player) && guests.size() >= limit) return false;
        guests.put(player, now + duration);
        return true;
    }

    /**
     * Uses <= to match may, which treats a guest as gone once now reaches the stored time.
     */
    boolean expireGuests(long now) { return guests.values().removeIf(until -> until <= now); }

    /** Buy-Mode und unbesetzte Plots sind nie fällig. */
    public boolean expired(long now) { return mode == Mode.RENT && owner != null && until > 0 && now >= until; }

    /** Verlängert ab dem bisherigen Ablauf oder ab jetzt; -1 = Obergrenze erreicht oder ungültige Periode. */
    public long extendedUntil(long now) {
        // An unexpired owned plot extends from its current expiry, otherwise from now, so lapsed
        // time is never charged.
        long start = owner != null && until >= now ? until : now;
        if (period <= 0 || start > Long.MAX_VALUE - period) return -1;
        long end = start + period;
        // Caps prepaid time: with now 100, until 150, period 50, maxAhead 120 the end is 200 (100
        // ahead); with maxAhead 90 it returns -1.
        if (end - now > maxAhead) return -1;
        return end;
    }

    public boolean endsSoon(long now, long warnBefore) {
        // True only in the strict window before expiry; an already expired or unlimited (until 0)
        // plot never warns.
        return mode == Mode.RENT && owner != null && until > now && until - now < warnBefore;
    }

    public boolean abandoned(long lastSeen, long now, long freeAfter) {
        // A lastSeen of zero is treated as unknown and never abandons the plot.
        return freeAfter > 0 && owner != null && lastSeen > 0 && now - lastSeen >= freeAfter;
    }

    public double refund(long now, double fraction) {
        // Uses the recorded purchase amount, or the current price when none was recorded.
        if (mode == Mode.BUY) return Math.max(0, (Double.isNaN(paidPurchase) ? price : paidPurchase) * fraction);
        if (until <= now || period <= 0) return 0;
        double value = 0;
        // Unmatched legacy balance is anchored to the old shared expiry.
        long legacyEnd = payments.isEmpty() ? until : payments.firstKey() - period;
        // Time before the first recorded payment's start is legacy balance, valued at legacyRent
        // or the price pro rata.
        if (legacyEnd > now) value += (Double.isNaN(legacyRent) ? price : legacyRent) * ((double)(legacyEnd - now) / period);
        // Each future payment counts at most once; e.g. period 10, now 5, payments ending 20 and
        // 30 give 100 each, plus half the legacy rent for 5 to 10.
        for (var payment : payments.tailMap(now).entrySet()) value += payment.getValue() * Math.min(1, (double)(payment.getKey() - now) / period);
        return Math.max(0, value * fraction);
    }

    /** Zum Weiterverkauf angeboten, solange ein Preis gesetzt und der Verkauf nicht pausiert ist. */
    public boolean forResale() {
        return owner != null && resalePrice > 0 && !resaleSuspended;
    }

    /** Kauf-Plots dürfen immer weiterverkauft werden, Miet-Plots nur wenn erlaubt. */
    public boolean mayResell(boolean rentedToo) { return owner != null && (mode == Mode.BUY || rentedToo); }
    /**
     * Tax is clamped to 0..1, e.g. price 100 with tax 0.1 gives 90 and with tax 1.5 gives 0.
     */
    public static double sellerShare(double price, double tax) { return Math.max(0, price * (1 - Math.clamp(tax, 0, 1))); }

    /** Besitzwechsel überträgt Mitgliedschaften, Gäste, Rollen, Warnzeiten und Weiterverkauf nicht an den neuen Eigentümer. */
    public void handOver(UUID newOwner, String newName) { warningDeadline = recoveryUntil = inactivityWarning = 0; owner = newOwner; ownerName = newName; members.clear(); guests.clear(); roles.clear(); autoRenew = false; resalePrice = 0; greeting = null; }

    /** Ersetzt Steuerzeichen, fasst Leerraum zusammen und kürzt auf höchstens max Zeichen. */
    public static String cleanGreeting(String value, int max) {
        if (value == null) return null;
        // E.g. "  Hi\n\tthere  " becomes "Hi there".
        String clean = value.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").strip();
        if (clean.isEmpty() || max <= 0) return null;
        // Re-stripped so a cut never leaves a trailing space, e.g. "Hi there" with max 3 gives
        // "Hi".
        if (clean.length() > max) clean = clean.substring(0, max).strip();
        return clean;
    }

    /** Gibt den Plot vollständig frei. */
    public void clearOwner() { payments.clear(); legacyRent = acceptedRent = paidPurchase = Double.NaN; inactivityWarning = recoveryUntil = warningDeadline = 0; owner = null; ownerName = null; until = 0; autoRenew = false; resalePrice = 0; greeting = null; members.clear(); guests.clear(); roles.clear(); }

    void write(ConfigurationSection c) {
        // Setting null removes a key, so zero, false and NaN states leave nothing in the file.
        c.set("rent-warning", warningDeadline == 0 ? null : warningDeadline);
        c.set("recovery-reason", recoveryUntil == 0 ? null : recoveryReason);
        c.set("recovery", recoveryUntil == 0 ? null : recoveryUntil);
        c.set("inactive-warning", inactivityWarning == 0 ? null : inactivityWarning);
        c.set("restore-pending", pendingRestore ? true : null);
        c.set("announce-restored", announceAfterRestore ? true : null);
        c.set("legacy-rent", Double.isNaN(legacyRent) ? null : legacyRent);
        // The payments section is wiped first so removed timestamps do not survive from an earlier
        // save.
        c.set("accepted-rent", Double.isNaN(acceptedRent) ? null : acceptedRent); c.set("paid-purchase", Double.isNaN(paidPurchase) ? null : paidPurchase); c.set("payments", null); payments.forEach((t,a) -> c.set("payments." + t, a));
        c.set("last-auction-award", lastAuctionAward);
        c.set("id", id.toString());
        c.set("legacy-snapshot", legacySnapshot ? true : null);
        c.set("world", world);
        c.set("min", List.of(minX, minY, minZ));
        c.set("max", List.of(maxX, maxY, maxZ));
        c.set("mode", mode.name().toLowerCase(Locale.ROOT));
        c.set("price", price);
        c.set("period", Durations.format(period));
        c.set("max-ahead", Durations.format(maxAhead));
        c.set("owner", owner == null ? null : owner.toString());
        c.set("owner-name", ownerName);
        c.set("until", until == 0 ? null : until);
        c.set("auto-renew", autoRenew ? true : null);
        c.set("resale-price", owned() && resalePrice > 0 ? resalePrice : null);
        c.set("greeting", owner == null ? null : greeting);
        // Guests and roles are only stored for owned plots; the section is still cleared when
        // unowned.
        c.set("guests", null); if (owned()) guests.forEach((u,t) -> c.set("guests." + u, t));
        c.set("members", members.stream().map(UUID::toString).toList());
        c.set("roles", null);
        // Role names are sorted so the saved list does not depend on set order.
        if (owned()) roles.forEach((u, granted) -> c.set("roles." + u, granted.stream().map(Enum::name).sorted().toList()));
        c.set("signs", signs.stream().map(SignAt::key).toList());
    }

    static Plot read(String name, ConfigurationSection c) {
        // Names containing path or namespace separators are rejected before anything else is read.
        if (name.contains("/") || name.contains("\\") || name.contains(":")) throw new IllegalArgumentException("Invalid plot name");
        List<Integer> min = c.getIntegerList("min"), max = c.getIntegerList("max");
        if (min.size() != 3 || max.size() != 3) throw new IllegalArgumentException("min/max need three numbers");
        // Any mode other than "buy", including a missing one, loads as RENT.
        Mode mode = "buy".equalsIgnoreCase(c.getString("mode")) ? Mode.BUY : Mode.RENT;
        if (!Double.isFinite(c.getDouble("price")) || !Double.isFinite(c.getDouble("resale-price", 0))) throw new IllegalArgumentException("prices must be finite");
        Plot plot = new Plot(name, c.getString("world", "world"),
                min.get(0), min.get(1), min.get(2), max.get(0), max.get(1), max.get(2),
                mode, Math.max(0, c.getDouble("price")),
                Durations.parse(c.getString("period", "7d")),
                Durations.parse(c.getString("max-ahead", "30d")));
        // Without a stored id, a name-based UUID from the lowercased name keeps the id the same
        // across loads until one is saved.
        plot.id = c.contains("id") ? UUID.fromString(c.getString("id")) : UUID.nameUUIDFromBytes(("estates:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        plot.legacySnapshot = c.getBoolean("legacy-snapshot", !c.contains("id"));
        plot.lastAuctionAward = c.getString("last-auction-award");
        plot.pendingRestore = c.getBoolean("restore-pending");
        plot.announceAfterRestore = c.getBoolean("announce-restored");
        String owner = c.getString("owner");
        // Owner-bound fields are only read for owned plots, so an unowned plot keeps the
        // constructor defaults.
        if (owner != null) {
            plot.owner = UUID.fromString(owner);
            plot.warningDeadline = c.getLong("rent-warning");
            plot.recoveryReason = c.getString("recovery-reason"); plot.recoveryUntil = c.getLong("recovery");
            plot.inactivityWarning = c.getLong("inactive-warning");
            // Missing rent and purchase amounts default to the current price, matching refund's
            // fallback.
            plot.legacyRent = c.getDouble("legacy-rent", plot.price);
            plot.acceptedRent = c.getDouble("accepted-rent", plot.price);
            plot.paidPurchase = c.getDouble("paid-purchase", plot.price);
            ConfigurationSection paid = c.getConfigurationSection("payments");
            if (paid != null) for (String t : paid.getKeys(false)) plot.payments.put(Long.parseLong(t), paid.getDouble(t));
            plot.ownerName = c.getString("owner-name", "?");
            plot.until = c.getLong("until", 0);
            plot.autoRenew = c.getBoolean("auto-renew", false);
            plot.resalePrice = Math.max(0, c.getDouble("resale-price", 0));
            plot.greeting = cleanGreeting(c.getString("greeting"), 200);
        }
        for (String member : c.getStringList("members")) try { plot.members.add(UUID.fromString(member)); } catch (IllegalArgumentException ignored) {}
        ConfigurationSection guests = c.getConfigurationSection("guests"), grants = c.getConfigurationSection("roles");
        // Roles are applied through grantRole after members load but before guests, so grants for
        // members are dropped, the 50-player cap applies, and unknown role names or bad UUIDs are
        // skipped.
        if (plot.owned() && grants != null) for (String uuid : grants.getKeys(false)) try {
            UUID player = UUID.fromString(uuid);
            for (String role : grants.getStringList(uuid)) try { plot.grantRole(player, Role.valueOf(role), true); } catch (IllegalArgumentException ignored) {}
        } catch (IllegalArgumentException ignored) {}
        // Entries with a non-positive expiry or an invalid UUID are skipped; already expired ones
        // load and are purged by expireGuests later.
        if (plot.owned() && guests != null) for (String guest : guests.getKeys(false)) try { long until = guests.getLong(guest); if (until > 0) plot.guests.put(UUID.fromString(guest), until); } catch (IllegalArgumentException ignored) {}
        // Sign keys that SignAt.parse rejects are silently dropped.
        for (String sign : c.getStringList("signs")) { SignAt parsed = SignAt.parse(sign); if (parsed != null) plot.signs.add(parsed); }
        return plot;
    }
}
