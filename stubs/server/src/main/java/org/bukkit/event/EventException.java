// Stand-in for Bukkit's EventException: a handler's failure, as an EventExecutor throws it.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }

    public EventException(String message) { super(message); }
}
