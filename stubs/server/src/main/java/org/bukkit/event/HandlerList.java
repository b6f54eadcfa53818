// Stand-in for Bukkit's HandlerList. The stand-in's PluginManager keeps the handlers itself and
// finds them by the event's class, so an event's list only has to exist.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {}
}
