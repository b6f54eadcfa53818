// Stand-in for Bukkit's Event. The stand-in's PluginManager finds handlers by the event's class
// and its superclasses, so getHandlers is not abstract here: an event may still declare its own
// list, as Bukkit's events do, and one that does not gets one list per class.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    private static final ClassValue<HandlerList> LISTS = new ClassValue<>() {
        @Override protected HandlerList computeValue(Class<?> type) { return new HandlerList(); }
    };

    public HandlerList getHandlers() { return LISTS.get(getClass()); }

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    /** Whether an action an event stands for goes ahead. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
