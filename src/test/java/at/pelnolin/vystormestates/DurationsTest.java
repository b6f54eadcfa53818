/*
 * Checks Durations.parse, which reads number-unit pairs into milliseconds and rejects malformed,
 * zero or overflowing text with IllegalArgumentException, and Durations.format, which writes
 * milliseconds back as days, hours, minutes and seconds.
 */
package at.pelnolin.vystormestates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DurationsTest {
    @Test
    void parsesUnitsCaseAndRepeats() {
        // 7 × 86,400,000 + 12 × 3,600,000 + 45 × 60,000 = 604,800,000 + 43,200,000 + 2,700,000 =
        // 650,700,000.
        assertEquals(650_700_000L, Durations.parse("7d12h45m"));
        // Surrounding spaces are ignored and the unit letter may be upper case.
        assertEquals(2 * 604_800_000L + 30_000L, Durations.parse(" 2W30s "));
        // A repeated unit adds up: 1h + 1h = 7,200,000.
        assertEquals(7_200_000L, Durations.parse("1h1h"));
    }

    @Test
    void rejectsMalformedZeroAndOversizedText() {
        // The last three overflow in the digits, the unit product and the sum, each wrapping to a positive span.
        for (String bad : new String[] {null, " ", "3dh", "3", "1 h", "0m",
                "18446744073709551617s", "30500568905w", "15250284452w15250284452w15250284452w"})
            assertThrows(IllegalArgumentException.class, () -> Durations.parse(bad), String.valueOf(bad));
    }

    @Test
    void formatsDaysDownToSeconds() {
        // 90,061,000 = 86,400,000 + 3,600,000 + 60,000 + 1,000, one of each unit.
        assertEquals("1d1h1m1s", Durations.format(90_061_000L));
        assertEquals("14d", Durations.format(Durations.parse("2w")));
        // Half a second is printed as 1s, while zero and negative spans print as 0m.
        assertEquals("1s", Durations.format(500));
        assertEquals("0m", Durations.format(0));
        assertEquals("0m", Durations.format(-5));
    }
}
