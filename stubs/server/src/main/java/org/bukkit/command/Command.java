// Stand-in for Bukkit's Command: a command a plug-in registers in the CommandMap.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private String name;
    private String label;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Bukkit's default: the names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no arguments this lists every online player, and no player is hidden from the
        // sender; Bukkit returns an empty list then, and leaves out players a player sender cannot
        // see.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers())
            if (player.getName().toLowerCase().startsWith(last)) names.add(player.getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }

    public boolean setName(String name) {
        this.name = name;
        return true;
    }

    public String getLabel() { return label; }

    public boolean setLabel(String label) {
        this.label = label;
        return true;
    }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() { return description; }

    public Command setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getUsage() { return usageMessage; }

    public Command setUsage(String usage) {
        this.usageMessage = usage;
        return this;
    }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender holds the command's permission (none set: everyone may). */
    public boolean testPermissionSilent(CommandSender target) {
        // The permission is tested as one string here, whereas Bukkit splits it on ';' and lets
        // any one part pass.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
