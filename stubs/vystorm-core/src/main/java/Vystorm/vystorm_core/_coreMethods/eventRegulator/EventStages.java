// Stand-in for vystorm_core's staged event handlers: a handler for one event type at one stage,
// registered on the server's events.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class EventStages {
    /**
     * OBSERVE sees outcomes, so a cancelled event does not reach it; the earlier stages get every
     * event unless told otherwise.
     */
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, Consumer<? super E> handler) {
        handle(plugin, type, stage, stage == EventStage.OBSERVE, handler);
    }

    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, boolean ignoreCancelled,
            Consumer<? super E> handler) {
        Listener listener = new Listener() {};
        Bukkit.getPluginManager().registerEvent(type, listener, stage.priority, (l, event) -> {
            // The server also hands over subclasses of the type; others are not this handler's.
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, plugin, ignoreCancelled);
    }
}
