// Stand-in for vystorm_core's placeholder bridge: plug-ins publish namespaces of values and
// rankings; the console verbs `papi` and `ranking` read them as a chat or scoreboard plug-in would.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import Vystorm.vystorm_core.lang.LangInterface;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.server.Console;

public final class PlaceholderInterface {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9]+)_([^%\\s]+)%");
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();

    /** The namespace, made on first use; the same owner gets the same one back. */
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        String key = namespace.toLowerCase(Locale.ROOT);
        PlaceholderNamespace ns = namespaces.computeIfAbsent(key, k -> new PlaceholderNamespace(owner, namespace));
        if (!ns.owner().getName().equals(owner.getName()))
            throw new IllegalStateException("Placeholder namespace " + namespace + " belongs to " + ns.owner().getName());
        return ns;
    }

    public Optional<PlaceholderNamespace> namespace(String name) {
        return Optional.ofNullable(namespaces.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Replaces every known %namespace_key% for the player; unknown ones stay as typed. */
    public String apply(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderNamespace ns = namespaces.get(m.group(1).toLowerCase(Locale.ROOT));
            PlaceholderNamespace.Value value = ns == null ? null : ns.values.get(m.group(2));
            Object result = value == null ? m.group() : value.value().apply(player);
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(result == null ? "" : result)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Console `ranking`: the top n rows of one ranking. */
    public void printRanking(String namespace, String id, int n) {
        PlaceholderNamespace ns = namespaces.get(namespace.toLowerCase(Locale.ROOT));
        PlaceholderNamespace.Ranking ranking = ns == null ? null : ns.rankings.get(id);
        if (ranking == null) {
            Console.print("No ranking " + namespace + " " + id
                    + (ns == null ? "" : "; there are " + ns.rankings.keySet()));
            return;
        }
        List<RankingSource.Row> rows = ranking.source().top(Math.max(0, n));
        Console.print("Ranking " + namespace + " " + id + ": "
                + LangInterface.text(ranking.info().label(), Bukkit.getConsoleSender())
                + " — " + LangInterface.text(ranking.info().description(), Bukkit.getConsoleSender()));
        if (rows.isEmpty()) Console.print("  (empty)");
        for (int i = 0; i < rows.size(); i++) {
            double v = rows.get(i).value();
            Console.print("  " + (i + 1) + ". " + rows.get(i).name() + " "
                    + (v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v)));
        }
    }
}
