// Stand-in for vystorm_core's per-plug-in language texts: the plug-in's lang/en.yml (from its jar,
// with a copy in its data folder winning key by key), MiniMessage text with <placeholder> tags.
package Vystorm.vystorm_core.lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class Lang {
    static final String FILE = "lang/en.yml";
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final Plugin plugin;
    /** Dotted key to its lines: one line for a text, several for a YAML list. */
    private volatile Map<String, List<String>> texts = Map.of();

    Lang(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        Map<String, List<String>> read = new HashMap<>();
        try (InputStream shipped = plugin.getResource(FILE)) {
            if (shipped != null) read(new String(shipped.readAllBytes(), StandardCharsets.UTF_8), read);
            else plugin.getLogger().warning("No " + FILE + " in the jar; texts show as their keys.");
            File own = new File(plugin.getDataFolder(), FILE);
            if (own.isFile()) read(Files.readString(own.toPath()), read);
        } catch (IOException | InvalidConfigurationException broken) {
            plugin.getLogger().log(Level.WARNING, "Could not read " + FILE, broken);
        }
        texts = read;
    }

    private static void read(String yaml, Map<String, List<String>> into) throws InvalidConfigurationException {
        YamlConfiguration file = new YamlConfiguration();
        file.loadFromString(yaml);
        for (String key : file.getKeys(true)) {
            if (file.isConfigurationSection(key)) continue;
            Object value = file.get(key);
            List<String> lines = new ArrayList<>();
            if (value instanceof List<?> list) list.forEach(line -> lines.add(String.valueOf(line)));
            else lines.addAll(List.of(String.valueOf(value).split("\n", -1)));
            into.put(key, lines);
        }
    }


    /** Each line of the key, placeholders filled; a missing key is one line: the key. */
    public List<Component> lines(CommandSender viewer, String key, Object... placeholders) {
        List<String> raw = texts.get(key);
        if (raw == null) return List.of(Component.text(key));
        TagResolver resolver = resolver(placeholders);
        List<Component> out = new ArrayList<>(raw.size());
        for (String line : raw) out.add(MINI.deserialize(line, resolver));
        return out;
    }

    /** The whole text as one component, lines joined by new lines. */
    public Component component(CommandSender viewer, String key, Object... placeholders) {
        return Component.join(net.kyori.adventure.text.JoinConfiguration.newlines(), lines(viewer, key, placeholders));
    }

    public String plain(CommandSender viewer, String key, Object... placeholders) {
        return PlainTextComponentSerializer.plainText().serialize(component(viewer, key, placeholders));
    }

    /** Sends each line; an empty text sends nothing, so a server owner can silence a message. */
    public void send(CommandSender to, String key, Object... placeholders) {
        List<String> raw = texts.get(key);
        if (raw != null && raw.size() == 1 && raw.getFirst().isEmpty()) return;
        for (Component line : lines(to, key, placeholders)) to.sendMessage(line);
    }

    /** A text reference the core's own screens resolve for each viewer (LangInterface.text). */
    public String ref(String key) {
        return LangInterface.REF_START + plugin.getName() + ":" + key + LangInterface.REF_END;
    }

    /**
     * Name and value pairs. A component stays a component; anything else is inserted as text
     * that is not parsed, so a player's name or a plot greeting cannot inject tags.
     */
    private static TagResolver resolver(Object... pairs) {
        TagResolver.Builder builder = TagResolver.builder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String name = String.valueOf(pairs[i]);
            Object value = pairs[i + 1];
            builder.resolver(value instanceof ComponentLike component
                    ? Placeholder.component(name, component)
                    : Placeholder.unparsed(name, String.valueOf(value)));
        }
        return builder.build();
    }
}
