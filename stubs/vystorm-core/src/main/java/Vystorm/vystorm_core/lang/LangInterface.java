// Stand-in for vystorm_core's language service: one Lang per plug-in, and the resolving of the
// text references (Lang.ref) that the core's screens show.
package Vystorm.vystorm_core.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class LangInterface {
    static final String REF_START = "{lang:";
    static final String REF_END = "}";
    private static final Pattern REF = Pattern.compile("\\{lang:([^:}]+):([^}]+)}");
    private static final Map<String, Lang> BY_PLUGIN = new ConcurrentHashMap<>();

    /** Loads the plug-in's lang/en.yml; registering again reads the file again. */
    public Lang register(Plugin plugin) {
        Lang lang = new Lang(plugin);
        BY_PLUGIN.put(plugin.getName(), lang);
        return lang;
    }

    public static Lang of(Plugin plugin) { return BY_PLUGIN.get(plugin.getName()); }

    /** A ref in the viewer's words; any other text is shown as it is. */
    public static String text(String textOrRef, CommandSender viewer) {
        if (textOrRef == null) return "";
        Matcher ref = REF.matcher(textOrRef);
        if (!ref.matches()) return textOrRef;
        Lang lang = BY_PLUGIN.get(ref.group(1));
        return lang == null ? ref.group(2) : lang.plain(viewer, ref.group(2));
    }

    public static Component component(String textOrRef, CommandSender viewer) {
        if (textOrRef == null) return Component.empty();
        Matcher ref = REF.matcher(textOrRef);
        if (!ref.matches()) return Component.text(textOrRef);
        Lang lang = BY_PLUGIN.get(ref.group(1));
        return lang == null ? Component.text(ref.group(2)) : lang.component(viewer, ref.group(2));
    }
}
