/*
 * Decides at enable time whether to run the full plugin or LiteMode. The full plugin needs
 * vystorm_core to be present, enabled and of a supported version. start records the full plugin as
 * delegate and returns the matching shutdown action, which onDisable runs once and then drops.
 */
package at.pelnolin.vystormestates;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Startup boundary: full plugin for vystorm_core 0.65+, Lite mode otherwise. */
public final class EstatesBootstrap extends JavaPlugin {

    /**
     * Matches "major.minor" with an optional patch and an optional "-" or "+" suffix, for example
     * "0.65.2-SNAPSHOT" gives groups 0 and 65.
     */
    private static final Pattern VERSION =
            Pattern.compile("(\\d+)\\.(\\d+)(?:\\.\\d+)?(?:[-+].+)?");

    private Object delegate;
    private Runnable shutdown;

    public Object fullPlugin() {
        return delegate;
    }

    @Override
    public void onEnable() {
        shutdown = start(this);
    }

    private Runnable start(JavaPlugin plugin) {
        Plugin core = plugin.getServer().getPluginManager().getPlugin("vystorm_core");
        if (core != null && core.isEnabled()
                && supported(core.getDescription().getVersion())) {
            EstatesPlugin full = EstatesPlugin.start(plugin);
            delegate = full;
            return full::onDisable;
        }
        LiteMode.enable(plugin);
        // Lite mode gets a no-op shutdown, so onDisable can always run the stored action.
        return () -> {};
    }

    /**
     * Accepts vystorm_core 0.65 or newer, including any major above 0; unparsable
     * versions are rejected.
     */
    static boolean supported(String version) {
        Matcher match = VERSION.matcher(version);
        if (!match.matches()) return false;
        try {
            // Traced: "0.64" gives 0 > 0 false and 64 >= 65 false, so it is rejected; "0.65" and
            // "1.0" are accepted. Digit runs too long for an int throw, which lands in the catch
            // and is rejected.
            return Integer.parseInt(match.group(1)) > 0
                    || Integer.parseInt(match.group(2)) >= 65;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    @Override
    public void onDisable() {
        // delegate is cleared first, so fullPlugin returns null while the full plugin is shutting
        // down. shutdown is nulled so a second disable does nothing.
        delegate = null;
        if (shutdown != null) shutdown.run();
        shutdown = null;
    }
}
