// Stand-in for vystorm_core's event stages: the order in which plug-ins see an event, from
// preparing it to observing the outcome, laid onto the server's event priorities.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

public enum EventStage {
    PREPARE(EventPriority.LOWEST),
    PROTECT(EventPriority.LOW),
    ADJUST(EventPriority.NORMAL),
    ACT(EventPriority.HIGH),
    OBSERVE(EventPriority.MONITOR);

    final EventPriority priority;

    EventStage(EventPriority priority) { this.priority = priority; }
}
