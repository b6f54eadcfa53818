/*
 * Checks that Plots saves plots to estates.yml and that a second instance loading the same file
 * gets them back, and that a record it cannot parse stays in the file unchanged. open builds each
 * instance on the test's own file with an atomic file writer and loads it before returning, so a
 * new instance sees only what save wrote.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlotsTest {
    static final Logger LOG = Logger.getLogger("PlotsTest");
    @TempDir Path dir;

    Plots open() {
        Plots plots = new Plots(dir.resolve("estates.yml").toFile(), LOG, new AtomicFilesInterface()::write);
        plots.load();
        return plots;
    }

    @Test
    void freshPlotsReadsBackWhatWasSaved() throws IOException {
        UUID owner = UUID.randomUUID(), member = UUID.randomUUID(), guest = UUID.randomUUID(), helper = UUID.randomUUID();
        // Corners with a negative coordinate, a week's period and a thirty-day max-ahead put
        // non-trivial numbers through the file.
        Plot farm = new Plot("Farm", "w", 20, 60, -5, 0, 90, 10, Plot.Mode.RENT, 25, 604_800_000L, 2_592_000_000L);
        farm.handOver(owner, "Alice");
        farm.members.add(member);
        long now = System.currentTimeMillis();
        assertTrue(farm.grantGuest(guest, now, 3_600_000, 86_400_000, 5));
        assertTrue(farm.grantRole(helper, Plot.Role.BUILD, true));
        assertTrue(farm.grantRole(helper, Plot.Role.CONTAINER, true));
        farm.resalePrice = 400;
        farm.greeting = "Welcome home";
        Plots plots = open();
        plots.add(farm);
        Plot.SignAt sign = new Plot.SignAt("w", 3, 64, -2);
        plots.link(farm, sign);
        plots.save();

        Plots fresh = open();
        Plot back = fresh.named("farm");
        assertEquals(owner, back.owner);
        assertEquals("Alice", back.ownerName);
        assertEquals(Set.of(member), back.members);
        // The guest end must come back to the millisecond as now plus one hour.
        assertEquals(Map.of(guest, now + 3_600_000), back.guests);
        assertEquals(Map.of(helper, Set.of(Plot.Role.BUILD, Plot.Role.CONTAINER)), back.roles);
        assertEquals(List.of(sign), back.signs);
        // bySign must return the very object that named returned, not an equal copy; named also
        // found Farm under the lower-case name.
        assertSame(back, fresh.bySign(sign));
        assertEquals(400, back.resalePrice);
        assertEquals("Welcome home", back.greeting);
    }

    @Test
    void unparsableRecordIsWrittenBackUnchanged() throws IOException {
        File file = dir.resolve("estates.yml").toFile();
        // Bad has a two-number min and no max, so it cannot be read; Farm beside it is valid.
        Files.writeString(file.toPath(), """
                plots:
                  Bad:
                    world: w
                    min: [1, 2]
                    extra: {a: 1, b: [x, y]}
                  Farm:
                    world: w
                    min: [0, 0, 0]
                    max: [15, 80, 15]
                """);
        // Taken before Plots touches the file, for comparison with what save writes back.
        Map<String, Object> before = leaves(YamlConfiguration.loadConfiguration(file).getConfigurationSection("plots.Bad"));
        Plots plots = open();
        assertNull(plots.named("bad"));
        assertNotNull(plots.named("farm"));
        // The parked name stays reserved, so the file never holds two records differing only in case.
        assertThrows(IllegalArgumentException.class, () -> plots.add(new Plot("BAD", "w", 0, 0, 0, 1, 1, 1, Plot.Mode.BUY, 1, 1, 1)));
        plots.save();
        assertEquals(before, leaves(YamlConfiguration.loadConfiguration(file).getConfigurationSection("plots.Bad")));
    }

    /**
     * getValues(true) gives every nested path, such as extra.a and extra.b; removing the section
     * values leaves only the leaves, so two reads compare by their contents.
     */
    static Map<String, Object> leaves(ConfigurationSection section) {
        Map<String, Object> values = new TreeMap<>(section.getValues(true));
        values.values().removeIf(value -> value instanceof ConfigurationSection);
        return values;
    }
}
