// Stand-in for Bukkit's NamespacedKey: a namespace and a key, "minecraft:stone".
package org.bukkit;

public record NamespacedKey(String getNamespace, String getKey) {
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String asString() { return getNamespace + ":" + getKey; }

    @Override
    public String toString() { return asString(); }
}
