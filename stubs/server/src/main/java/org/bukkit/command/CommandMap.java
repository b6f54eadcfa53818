// Stand-in for Bukkit's CommandMap: the server's commands by label and alias.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    /** Registers under the command's name and aliases, and as fallbackPrefix:label. */
    boolean register(String fallbackPrefix, Command command);

    boolean register(String label, String fallbackPrefix, Command command);

    Command getCommand(String name);

    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String commandLine);
}
