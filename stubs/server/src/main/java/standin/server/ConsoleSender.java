// Part of the stand-in Paper server: the console as a command sender; an op with no permission set.
package standin.server;

import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class ConsoleSender implements ConsoleCommandSender {
    @Override public void sendMessage(String message) { Text.show("console", Text.plain(message)); }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override public void sendMessage(Component message) { Text.show("console", Text.plain(message)); }

    @Override public String getName() { return "CONSOLE"; }

    @Override public Server getServer() { return Bukkit.getServer(); }

    @Override public boolean isOp() { return true; }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    private static ServerImpl server() { return (ServerImpl) Bukkit.getServer(); }

    /**
     * Always judged with no permissions set on the console, so only declared defaults for an op
     * count; Bukkit's console sender also counts its permission attachments.
     */
    @Override public boolean hasPermission(String name) { return server().hasPermission(true, Map.of(), name); }

    @Override public boolean isPermissionSet(String name) { return server().effective(true, Map.of()).containsKey(name.toLowerCase()); }

    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return server().effectivePermissions(this, true, Map.of()); }
}
