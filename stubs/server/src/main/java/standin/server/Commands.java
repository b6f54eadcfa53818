// Part of the stand-in Paper server: its command map. A command is found by its name, an alias
// or "prefix:name"; a name taken first keeps its command.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class Commands implements CommandMap {
    private final ServerImpl server;
    private final Map<String, Command> known = new HashMap<>();

    Commands(ServerImpl server) { this.server = server; }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase().strip();
        boolean registered = known.putIfAbsent(label.toLowerCase().strip(), command) == null;
        known.putIfAbsent(prefix + ":" + label.toLowerCase().strip(), command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(), command);
            known.putIfAbsent(prefix + ":" + alias.toLowerCase(), command);
        }
        if (!registered) command.setLabel(prefix + ":" + label);
        return registered;
    }

    @Override public synchronized Command getCommand(String name) { return known.get(name.toLowerCase()); }

    /** Runs the line's command; false when there is no such command. */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = strip(commandLine).split(" ");
        Command command = getCommand(words[0]);
        if (command == null) return false;
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The completions of the line's last word; null when there is no such command. */
    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = strip(commandLine);
        int space = line.indexOf(' ');
        if (space < 0) return null;
        Command command = getCommand(line.substring(0, space));
        if (command == null) return null;
        // Like the client's, the last argument is "" after a trailing space.
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            List<String> completions = command.tabComplete(sender, line.substring(0, space), args);
            return completions == null ? List.of() : new ArrayList<>(completions);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Exception when " + sender.getName()
                    + " attempted to tab complete " + commandLine, e);
            return List.of();
        }
    }

    private static String strip(String line) { return line.startsWith("/") ? line.substring(1) : line; }
}
