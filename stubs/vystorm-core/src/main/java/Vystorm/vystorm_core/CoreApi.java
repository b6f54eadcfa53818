// Stand-in for vystorm_core's static entry point: the running core's API, its version check and
// the capabilities this stand-in offers.
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    /** What this stand-in does; callers probe these before using the newer services. */
    private static final Set<String> CAPABILITIES = Set.of("player-picker", "panel-list-layout");
    private static volatile API api;

    private CoreApi() {}

    static void set(API running) { api = running; }

    /** Empty while the core plug-in is not enabled. */
    public static Optional<API> api() { return Optional.ofNullable(api); }

    /** True when the enabled core's version is the given one or newer (dotted numbers). */
    public static boolean atLeast(String version) {
        API running = api;
        return running != null && compare(running.version(), version) >= 0;
    }

    public static boolean has(String capability) { return CAPABILITIES.contains(capability); }

    static int compare(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        try { return Integer.parseInt(parts[i].replaceAll("\\D.*", "")); }
        catch (NumberFormatException notNumber) { return 0; }
    }
}
