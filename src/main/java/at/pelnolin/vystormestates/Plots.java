/*
 * Keeps every plot in memory with four indexes: by lower-cased name, by each chunk a bounding box
 * touches, by sign key, and the sign positions in each chunk. load() rebuilds all of them from
 * estates.yml. Records that fail to parse are kept as raw values so that save() writes them back
 * unchanged. After a failed load, storage stays read-only until a later load succeeds. save()
 * builds a full snapshot on the calling thread and either writes it at once or passes it to one
 * background thread, which writes only the newest pending snapshot. Changes must go through add,
 * remove, link and unlink so the indexes match each plot's sign list.
 */
package at.pelnolin.vystormestates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The in-memory plots with a per-chunk index for fast position lookups.
 */
public final class Plots {
    /**
     * Writes a YAML snapshot to the given path.
     */
    interface Writer {
        /**
         * Receives the estates file path and a complete snapshot. A failure reaches synchronous
         * callers as IOException and is only logged when it happens on the background thread.
         */
        void write(Path target, YamlConfiguration data) throws IOException;
    }

    private final File file;
    private final Logger logger;
    /** Finds plots by name without regard to case. */
    private final Map<String, Plot> byName = new LinkedHashMap<>();
    /**
     * Preserves plot records that could not be loaded. Saves rebuild the file
     * from memory, so these raw values would otherwise disappear at the next save.
     */
    private final Map<String, Object> unreadable = new LinkedHashMap<>();
    /** Finds plots by the chunk coordinates covered by their bounding boxes. */
    private final Map<String, List<Plot>> byChunk = new HashMap<>();
    /**
     * Read from and saved under previously-waxed. unlink drops an entry only for signs that are
     * not retired.
     */
    final Set<Plot.SignAt> previouslyWaxed = new HashSet<>();
    /**
     * Saved under retired-signs in insertion order. These signs are also indexed per chunk so
     * signsIn still reports them, and link() removes a sign from this set again.
     */
    final Set<Plot.SignAt> retiredSigns = new LinkedHashSet<>();
    /**
     * Holds both linked and retired signs. unlink() is the only place that removes an entry, and
     * it drops a chunk key once its set is empty.
     */
    private final Map<String, Set<Plot.SignAt>> signsByChunk = new HashMap<>();

    /**
     * Takes chunk coordinates, not block coordinates. It returns a copy, so callers may link or
     * unlink while iterating.
     */
    Collection<Plot.SignAt> signsIn(String world, int x, int z) {
        return List.copyOf(signsByChunk.getOrDefault(chunk(world, x, z), Set.of()));
    }

    private void indexSign(Plot.SignAt sign) {
        // The arithmetic shift floors, so block x = -1 lands in chunk -1 and x = 17 in chunk 1.
        signsByChunk.computeIfAbsent(chunk(sign.world(), sign.x() >> 4, sign.z() >> 4),
                ignored -> new LinkedHashSet<>()).add(sign);
    }
    /** Finds plots by sign position. */
    private final Map<String, Plot> bySign = new HashMap<>();
    /** Set when estates.yml could not be read. */
    private String broken;
    /**
     * Monitor that guards writer, pending and writing. awaitWrites() waits on it and drainWrites()
     * notifies it.
     */
    private final Object writes = new Object();
    /**
     * Null means save() writes synchronously on the calling thread.
     */
    private ExecutorService writer;
    /**
     * The newest snapshot not yet written. A later save() replaces it, so intermediate snapshots
     * are skipped.
     */
    private YamlConfiguration pending;
    /**
     * True from the moment a drain task is submitted until it finds nothing pending.
     */
    private boolean writing;
    private final Writer files;

    public Plots(File file, Logger logger, Writer files) {
        this.file = file;
        this.logger = logger;
        this.files = files;
    }

    /**
     * Shared key format for byChunk and signsByChunk. For example, world "w" with chunk 2, -3
     * gives "w;2;-3".
     */
    private static String chunk(String world, int cx, int cz) {
        return world + ";" + cx + ";" + cz;
    }

    /**
     * Loads plots from estates.yml. An unreadable file is renamed with a
     * timestamp and no new file is created; storage stays read-only until a
     * repaired file loads. Invalid plots are kept as raw data.
     */
    public void load() {
        // Lets any queued background snapshot reach the file before it is read, so the read sees
        // the latest write.
        awaitWrites();
        // With no file, the in-memory state is left untouched. If a renamed broken copy exists,
        // storage stays read-only.
        if (!file.exists()) {
            String[] backups = file.getAbsoluteFile().getParentFile().list(
                    (dir, fileName) -> fileName.startsWith(file.getName() + ".broken-"));
            if (backups != null && backups.length > 0) {
                // The yyyyMMdd-HHmmss suffix sorts chronologically, so the largest name is the
                // newest backup.
                broken = Arrays.stream(backups).max(String::compareTo).orElseThrow();
            }
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException failure) {
            String aside = file.getName() + ".broken-" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // If the rename fails, broken names the original file, and storage is still read-only.
            broken = file.renameTo(new File(file.getParentFile(), aside)) ? aside : file.getName();
            logger.severe("estates.yml could not be read (" + failure.getMessage()
                    + "). It was kept as " + broken + ". Repair that file as estates.yml"
                    + " and use /estates reload to enable changes.");
            return;
        }
        ConfigurationSection section = yaml.getConfigurationSection("plots");
        // A plots key that holds a list or scalar leaves the file in place, unrenamed, but blocks
        // saving.
        if (section == null && yaml.contains("plots")) {
            broken = file.getName();
            logger.severe("estates.yml: plots must be a section. Repair it and use /estates reload.");
            return;
        }
        // When recovering from an earlier failure, every plot is validated before any state is
        // replaced. A case-insensitive duplicate or an unreadable plot keeps storage read-only
        // instead of parking the record as unreadable. A file with no plots section also stays
        // read-only in this case.
        if (broken != null) {
            if (section == null) {
                return;
            }
            try {
                // Case-insensitive ordering makes "Farm" and "farm" collide.
                TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (String name : section.getKeys(false)) {
                    if (!names.add(name)) {
                        throw new IllegalArgumentException("Duplicate plot name " + name);
                    }
                    Plot.read(name, section.getConfigurationSection(name));
                }
            } catch (RuntimeException invalid) {
                logger.warning("Repaired estates.yml still contains an invalid plot: " + invalid.getMessage());
                return;
            }
        }
        // The old state is cleared only after the file has parsed, and is then replaced wholesale.
        broken = null;
        byName.clear();
        unreadable.clear();
        byChunk.clear();
        bySign.clear();
        signsByChunk.clear();
        retiredSigns.clear();
        previouslyWaxed.clear();
        // Entries that SignAt.parse rejects with null are dropped silently and will be missing
        // after the next save.
        for (String value : yaml.getStringList("previously-waxed")) {
            Plot.SignAt at = Plot.SignAt.parse(value);
            if (at != null) {
                previouslyWaxed.add(at);
            }
        }
        for (String value : yaml.getStringList("retired-signs")) {
            Plot.SignAt at = Plot.SignAt.parse(value);
            if (at != null) {
                retiredSigns.add(at);
                indexSign(at);
            }
        }
        if (section == null) {
            return;
        }
        // On a normal load, any plot that fails to read or that add() rejects goes into
        // unreadable. This includes a second name that matches an earlier one ignoring case.
        for (String name : section.getKeys(false)) {
            try {
                add(Plot.read(name, section.getConfigurationSection(name)));
            } catch (RuntimeException invalid) {
                Object raw = section.get(name);
                // Nested sections are deep-copied into plain maps so they outlive this
                // YamlConfiguration and can be set back into a new one by save().
                unreadable.put(name, raw instanceof ConfigurationSection nested ? snapshot(nested) : raw);
                logger.warning("Plot '" + name + "' in estates.yml is invalid and inactive; its"
                        + " original data will be preserved: " + invalid.getMessage());
            }
        }
    }

    /**
     * Recursively converts a section tree into nested insertion-ordered maps.
     */
    private static Map<String, Object> snapshot(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) -> values.put(key,
                value instanceof ConfigurationSection nested ? snapshot(nested) : value));
        return values;
    }

    /**
     * Saves the current state to estates.yml. Keys that are not managed by
     * the plugin are discarded.
     */
    public void save() throws IOException {
        // Skipped while read-only, so no new estates.yml is created from incomplete state while
        // the broken copy awaits repair.
        if (broken != null) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Vystorm Estates – plots. Managed by the plugin;"
                + " edit only while the server is stopped."));
        if (!previouslyWaxed.isEmpty()) {
            yaml.set("previously-waxed", previouslyWaxed.stream().map(Plot.SignAt::key).toList());
        }
        if (!retiredSigns.isEmpty()) {
            yaml.set("retired-signs", retiredSigns.stream().map(Plot.SignAt::key).toList());
        }
        // Raw records are written first. add() guarantees their names never match a live plot's
        // name ignoring case.
        unreadable.forEach((name, value) -> yaml.set("plots." + name, value));
        for (Plot plot : byName.values()) {
            plot.write(yaml.createSection("plots." + plot.name));
        }
        ExecutorService target;
        // If a drain is already running it will pick up this snapshot, so only the newest of
        // several rapid saves is written. Otherwise writing is set and one drain task is
        // submitted.
        synchronized (writes) {
            target = writer;
            if (target != null) {
                pending = yaml;
                if (writing) {
                    return;
                }
                writing = true;
            }
        }
        // Synchronous mode, where IOException reaches the caller.
        if (target == null) {
            write(yaml);
            return;
        }
        try {
            target.execute(this::drainWrites);
        } catch (RejectedExecutionException closed) {
            synchronized (writes) {
                writing = false;
                pending = null;
            }
            write(yaml);
        }
    }

    /**
     * Writes synchronously and reports failures, also when storage is read-only.
     */
    void saveConfirmed() throws IOException {
        // Unlike save(), read-only storage is reported as a failure.
        if (broken != null) {
            throw new IOException("Plot storage is read-only after a load failure");
        }
        // Waits for queued background snapshots so this write lands last and an older snapshot
        // cannot overwrite it.
        awaitWrites();
        // Same snapshot as save() but without the header comment.
        YamlConfiguration yaml = new YamlConfiguration();
        if (!previouslyWaxed.isEmpty()) {
            yaml.set("previously-waxed", previouslyWaxed.stream().map(Plot.SignAt::key).toList());
        }
        if (!retiredSigns.isEmpty()) {
            yaml.set("retired-signs", retiredSigns.stream().map(Plot.SignAt::key).toList());
        }
        unreadable.forEach((name, value) -> yaml.set("plots." + name, value));
        for (Plot plot : byName.values()) {
            plot.write(yaml.createSection("plots." + plot.name));
        }
        write(yaml);
    }

    /**
     * Moves estates.yml writes to a daemon thread.
     */
    public void backgroundWrites() {
        synchronized (writes) {
            // Calling this again keeps the existing executor.
            if (writer != null) {
                return;
            }
            // A single thread never runs two writes at once. The daemon flag keeps it from holding
            // the JVM open.
            writer = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "VystormEstates-save");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /** Waits until every submitted estates.yml snapshot has been written. */
    public void close() {
        ExecutorService old;
        synchronized (writes) {
            // Detaches the executor first, so save() calls made from now on write synchronously.
            old = writer;
            writer = null;
        }
        if (old == null) {
            return;
        }
        // shutdown() still runs the drain task already submitted. awaitWrites() blocks until that
        // task clears writing, then termination is awaited for at most 60 seconds.
        old.shutdown();
        awaitWrites();
        try {
            if (!old.awaitTermination(60, TimeUnit.SECONDS)) {
                logger.severe("estates.yml: the last save did not finish within 60 seconds.");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Used by load, saveConfirmed and close. The loop guards against spurious wakeups. An
     * interrupt does not end the wait; it is remembered and restored afterwards.
     */
    void awaitWrites() {
        synchronized (writes) {
            boolean interrupted = false;
            while (writing) {
                try {
                    writes.wait();
                } catch (InterruptedException stop) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The check for an empty pending slot and the clearing of writing happen under one lock. A
     * concurrent save() therefore either sees writing still true and leaves its snapshot for this
     * loop, or sees it false and submits a new task, so no snapshot is stranded.
     */
    private void drainWrites() {
        for (;;) {
            YamlConfiguration next;
            synchronized (writes) {
                next = pending;
                pending = null;
                if (next == null) {
                    writing = false;
                    writes.notifyAll();
                    return;
                }
            }
            try {
                write(next);
            } catch (IOException | RuntimeException failure) {
                logger.log(Level.SEVERE, "Could not save estates.yml", failure);
            }
        }
    }

    private void write(YamlConfiguration yaml) throws IOException {
        files.write(file.toPath(), yaml);
    }

    /** The name of the file kept after the last failed load(), or null. */
    public String broken() {
        return broken;
    }

    public void add(Plot plot) {
        // Both checks run before any index changes, so a rejected plot leaves no trace.
        if (named(plot.name) != null) {
            throw new IllegalArgumentException("Duplicate plot name: " + plot.name);
        }
        // Reserving unreadable names keeps the file from holding two records that match ignoring
        // case, which the next load would reject or park as unreadable.
        if (unreadable.keySet().stream().anyMatch(name -> name.equalsIgnoreCase(plot.name))) {
            throw new IllegalArgumentException("Plot name belongs to an unreadable record: " + plot.name);
        }
        // Lower-casing with Locale.ROOT matches named(), so lookups do not depend on the default
        // locale.
        byName.put(plot.name.toLowerCase(Locale.ROOT), plot);
        // Registers the plot in every chunk its box touches. For example, minX -5 and maxX 20 give
        // chunk x -1 through 1, combined with every chunk z in range.
        for (int cx = plot.minX >> 4; cx <= plot.maxX >> 4; cx++) {
            for (int cz = plot.minZ >> 4; cz <= plot.maxZ >> 4; cz++) {
                byChunk.computeIfAbsent(chunk(plot.world, cx, cz), ignored -> new ArrayList<>()).add(plot);
            }
        }
        for (Plot.SignAt sign : plot.signs) {
            bySign.put(sign.key(), plot);
            indexSign(sign);
        }
    }

    public void remove(Plot plot) {
        byName.remove(plot.name.toLowerCase(Locale.ROOT));
        // Emptied chunk lists are left in the map. at() simply finds no match in them.
        byChunk.values().forEach(list -> list.remove(plot));
        // Iterates over a copy because unlink() removes each sign from plot.signs.
        for (Plot.SignAt sign : List.copyOf(plot.signs)) {
            unlink(sign);
        }
    }

    /** Withdraws resale offers that may no longer stand and returns the affected plots. */
    public List<Plot> withdrawResale(boolean rentedToo) {
        // Changes resalePrice on the plots themselves and does not call save().
        List<Plot> removed = new ArrayList<>();
        for (Plot plot : byName.values()) {
            if (plot.owned() && plot.resalePrice > 0 && !plot.mayResell(rentedToo)) {
                plot.resalePrice = 0;
                removed.add(plot);
            }
        }
        return removed;
    }

    /** Suspends resale of rented plots when disabled, without rewriting the individual plots. */
    void applyRentedResale(boolean enabled) {
        for (Plot plot : byName.values()) {
            // Overwrites the flag on every plot. Enabling clears it everywhere, and non-rent plots
            // are always cleared.
            plot.resaleSuspended = plot.mode == Plot.Mode.RENT && !enabled;
        }
    }

    public Plot named(String name) {
        // A null name yields null instead of throwing.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Also counts unreadable records with the same name, ignoring case. */
    boolean nameInUse(String name) {
        // A null name is never in use, because equalsIgnoreCase(null) is false.
        return named(name) != null
                || unreadable.keySet().stream().anyMatch(saved -> saved.equalsIgnoreCase(name));
    }

    public Collection<Plot> all() {
        // A live view in insertion order. Calling add or remove while iterating it would raise
        // ConcurrentModificationException.
        return byName.values();
    }

    /** The innermost plot at the given position (smallest enclosing bounding box), or null. */
    public Plot at(String world, int x, int y, int z) {
        // Only plots registered for this chunk are scanned. contains() then does the exact check,
        // including y.
        List<Plot> candidates = byChunk.get(chunk(world, x >> 4, z >> 4));
        if (candidates == null) {
            return null;
        }
        Plot best = null;
        for (Plot plot : candidates) {
            // With equal volumes the strict comparison keeps the earliest-added plot.
            if (plot.contains(world, x, y, z) && (best == null || plot.volume() < best.volume())) {
                best = plot;
            }
        }
        return best;
    }

    /**
     * The first other plot with an incomparable intersection overlap, or null.
     * Strict containment remains allowed, e.g., a smaller rectangle inside an
     * enclosing rectangle.
     */
    public Plot overlapping(Plot candidate) {
        for (Plot plot : byName.values()) {
            if (plot == candidate || !plot.overlaps(candidate)) {
                continue;
            }
            // Only opposite corners are tested, which is enough for axis-aligned boxes.
            boolean contains = plot.contains(candidate.world, candidate.minX,
                    candidate.minY, candidate.minZ)
                    && plot.contains(candidate.world, candidate.maxX, candidate.maxY, candidate.maxZ);
            boolean contained = candidate.contains(plot.world, plot.minX, plot.minY, plot.minZ)
                    && candidate.contains(plot.world, plot.maxX, plot.maxY, plot.maxZ);
            // Both false means a partial overlap. Both true means identical boxes, which is
            // reported too. For example, x 0..10 against x 5..15 is returned, while x 2..8 inside
            // x 0..10 is allowed.
            if (contains == contained) {
                return plot;
            }
        }
        return null;
    }

    /** The plot to which the sign belongs, or null. */
    public Plot bySign(Plot.SignAt sign) {
        return bySign.get(sign.key());
    }

    public void link(Plot plot, Plot.SignAt sign) {
        // Takes the sign away from any plot that held it before. This is the way to move a sign
        // between plots.
        Plot previous = bySign.get(sign.key());
        if (previous != null) {
            previous.signs.remove(sign);
        }
        // The contains check keeps plot.signs free of duplicates when a sign is relinked to the
        // same plot.
        if (!plot.signs.contains(sign)) {
            plot.signs.add(sign);
        }
        bySign.put(sign.key(), plot);
        retiredSigns.remove(sign);
        // Re-indexing is harmless if the sign is already in the chunk set.
        indexSign(sign);
    }

    public void unlink(Plot.SignAt sign) {
        Plot plot = bySign.remove(sign.key());
        if (plot != null) {
            plot.signs.remove(sign);
        }
        // A retired sign keeps its chunk index entry and waxed state, so signsIn still reports it.
        if (!retiredSigns.contains(sign)) {
            // A sign that is not retired is forgotten entirely, including its waxed state.
            previouslyWaxed.remove(sign);
            String key = chunk(sign.world(), sign.x() >> 4, sign.z() >> 4);
            Set<Plot.SignAt> positions = signsByChunk.get(key);
            if (positions != null && positions.remove(sign) && positions.isEmpty()) {
                signsByChunk.remove(key);
            }
        }
    }

    /** Number of plots owned by the given player. */
    public long ownedBy(UUID player) {
        // player must be non-null. Plots with a null owner never count.
        return byName.values().stream().filter(plot -> player.equals(plot.owner)).count();
    }
}
