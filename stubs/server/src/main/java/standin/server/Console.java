// Part of the stand-in Paper server: its console. Verbs are registered by the server and by the
// other stand-ins (the core's screens, the economy); a line runs the handlers of its verb in the
// order they were registered until one takes it.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Console {
    /** Runs a line's words after the verb; false hands the line on to the verb's next handler. */
    public interface Verb {
        boolean run(List<String> words);
    }

    private record Handler(String usage, Verb verb) {}

    private static final Map<String, List<Handler>> VERBS = new LinkedHashMap<>();
    private static final List<Handler> FALLBACKS = new ArrayList<>();
    private static final List<Consumer<String>> LISTENERS = new ArrayList<>();

    private Console() {}

    public static synchronized void register(String verb, String usage, Verb handler) {
        VERBS.computeIfAbsent(verb, k -> new ArrayList<>()).add(new Handler(usage, handler));
    }

    /**
     * Registers a handler for lines whose first word is no registered verb (such as a player's
     * name or a "/command"); it gets all the line's words, the first included.
     */
    public static synchronized void fallback(String usage, Verb handler) { FALLBACKS.add(new Handler(usage, handler)); }

    /** Prints one line of what the server shows, and hands it to whoever listens (the tests). */
    public static void print(String line) {
        System.out.println(line);
        List<Consumer<String>> listeners;
        synchronized (Console.class) {
            listeners = List.copyOf(LISTENERS);
        }
        for (Consumer<String> listener : listeners) listener.accept(line);
    }

    public static synchronized void listen(Consumer<String> listener) { LISTENERS.add(listener); }

    public static synchronized void unlisten(Consumer<String> listener) { LISTENERS.remove(listener); }

    /** Runs one typed line; an unknown verb, or one no handler takes, prints the usage. */
    public static void run(String line) {
        List<String> words = new ArrayList<>(List.of(line.strip().split("\\s+")));
        if (words.getFirst().isEmpty()) return;
        List<Handler> handlers;
        List<Handler> fallbacks;
        synchronized (Console.class) {
            handlers = List.copyOf(VERBS.getOrDefault(words.getFirst(), List.of()));
            fallbacks = List.copyOf(FALLBACKS);
        }
        if (handlers.isEmpty()) {
            for (Handler handler : fallbacks) if (handler.verb().run(List.copyOf(words))) return;
        }
        words.removeFirst();
        for (Handler handler : handlers) if (handler.verb().run(words)) return;
        usage();
    }

    public static void usage() {
        List<String> lines = new ArrayList<>();
        synchronized (Console.class) {
            for (List<Handler> handlers : VERBS.values())
                for (Handler handler : handlers) if (!lines.contains(handler.usage())) lines.add(handler.usage());
            for (Handler handler : FALLBACKS) if (!lines.contains(handler.usage())) lines.add(handler.usage());
        }
        print("Console lines:");
        for (String usage : lines) print("  " + usage);
    }

    /** Forgets every verb and listener, for a server started again in the same process (tests). */
    public static synchronized void reset() {
        VERBS.clear();
        FALLBACKS.clear();
        LISTENERS.clear();
    }
}
