// Stand-in for Bukkit's Permissible: who may hold permissions (players, the console).
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean isOp();

    void setOp(boolean value);

    /** Whether the permission is granted; one never set is false, and ops have all. */
    boolean hasPermission(String name);

    boolean isPermissionSet(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
