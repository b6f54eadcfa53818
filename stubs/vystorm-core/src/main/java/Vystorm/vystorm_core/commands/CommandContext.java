// Stand-in for vystorm_core's command context: who ran which node under which label, and the
// typed argument values.
package Vystorm.vystorm_core.commands;

import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandContext {
    private final CommandSender sender;
    private final String label;
    private final CommandSpec node;
    private final Map<String, Object> values;
    private final CommandInterface.Registration registration;

    CommandContext(CommandSender sender, String label, CommandSpec node, Map<String, Object> values,
            CommandInterface.Registration registration) {
        this.sender = sender;
        this.label = label;
        this.node = node;
        this.values = values;
        this.registration = registration;
    }

    public CommandSender sender() { return sender; }

    /** The sender as a player; null for the console (playerOnly nodes never see that). */
    public Player player() { return sender instanceof Player player ? player : null; }

    /** The typed value of an argument by its id; null when an optional one was left out. */
    public Object get(String id) { return values.get(id); }

    public String label() { return label; }

    public CommandSpec node() { return node; }

    public CommandInterface.Registration registration() { return registration; }

    /**
     * The shown name of a keyword value. The stand-in has only the English names, which are the
     * keywords themselves.
     */
    public String valueName(String key) { return key; }

    /** The keyword the typed word stands for, ignoring case, or null when it is none of them. */
    public String keyword(String typed, String... keys) {
        if (typed == null) return null;
        for (String key : keys)
            if (key.equalsIgnoreCase(typed) || valueName(key).toLowerCase(Locale.ROOT).equals(typed.toLowerCase(Locale.ROOT)))
                return key;
        return null;
    }
}
