/*
 * Converts duration text such as 7d12h45m to milliseconds and back. parse reads the text one
 * character at a time: digits build a number, and each unit letter multiplies that number by its
 * millisecond size and adds it to a running total. The sum uses exact arithmetic, and parse turns
 * overflow into the same IllegalArgumentException as other bad input. format splits milliseconds
 * into days, hours, minutes and seconds, and omits any part that is zero.
 */
package at.pelnolin.vystormestates;

import java.util.Locale;

/** Parses and formats durations such as 3d, 12h, 30m, 7d12h45m. */
public final class Durations {
    private Durations() {
    }

    /** Parses exact milliseconds; malformed, non-positive or oversized spans throw instead of saturating. */
    public static long parse(String text) {
        try {
            return parseExact(text);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("duration too large: " + text, overflow);
        }
    }

    private static long parseExact(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("empty duration");
        }
        long total = 0;
        long number = 0;
        boolean hasNumber = false;
        // Lowercasing makes "3D" parse like "3d". Trimming strips only the ends, so an inner space
        // is rejected, as in "3d 4h".
        for (char c : text.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if (c >= '0' && c <= '9') {
                number = Math.addExact(Math.multiplyExact(number, 10), c - '0');
                hasNumber = true;
                continue;
            }
            // A unit letter with no digits before it, as in "d" or "3dh", is rejected.
            if (!hasNumber) {
                throw new IllegalArgumentException("bad duration: " + text);
            }
            long unit = switch (c) {
                case 'w' -> 604_800_000L;
                case 'd' -> 86_400_000L;
                case 'h' -> 3_600_000L;
                case 'm' -> 60_000L;
                case 's' -> 1_000L;
                default -> throw new IllegalArgumentException("bad duration: " + text);
            };
            // For "7d12h" this gives 7*86,400,000 + 12*3,600,000 = 648,000,000 ms.
            total = Math.addExact(total, Math.multiplyExact(number, unit));
            number = 0;
            hasNumber = false;
        }
        // Trailing digits with no unit, such as "30", are rejected.
        if (hasNumber) {
            throw new IllegalArgumentException("missing unit in: " + text);
        }
        // "0m" and "0s0h" sum to zero and fail here.
        if (total <= 0) {
            throw new IllegalArgumentException("duration must be positive: " + text);
        }
        return total;
    }

    /** Renders milliseconds as days, hours, minutes and seconds, e.g. {@code 2d3h}. */
    public static String format(long millis) {
        if (millis <= 0) {
            return "0m";
        }
        // Values under one second become 1s, so 500 renders as "1s". As an example, 90,061,000 ms
        // gives 90061 s and 1501 min, which renders as "1d1h1m1s".
        long seconds = Math.max(1, millis / 1000);
        long minutes = seconds / 60;
        // Weeks are never emitted: 14 days renders as "14d", although parse accepts w.
        long days = minutes / 1440;
        long hours = (minutes / 60) % 24;
        long mins = minutes % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) {
            out.append(days).append('d');
        }
        if (hours > 0) {
            out.append(hours).append('h');
        }
        if (mins > 0) {
            out.append(mins).append('m');
        }
        if (seconds % 60 > 0) {
            out.append(seconds % 60).append('s');
        }
        return out.toString();
    }
}
