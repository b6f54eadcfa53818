// Stand-in for vystorm_core's typed command argument: one word, a player's name, or the rest of
// the line; optional or not; with its tab suggestions.
package Vystorm.vystorm_core.commands;

import java.util.List;

public final class Arg<T> {
    enum Kind { WORD, PLAYER, GREEDY }

    /** Suggestions computed for the typed prefix. */
    @FunctionalInterface
    public interface Suggester {
        List<String> suggest(CommandContext ctx, String prefix);
    }

    private final String id;
    final Kind kind;
    boolean optional;
    Suggester suggests;

    private Arg(String id, Kind kind) {
        this.id = id;
        this.kind = kind;
    }

    public static Arg<String> word(String id) { return new Arg<>(id, Kind.WORD); }

    public static Arg<String> playerName(String id) { return new Arg<>(id, Kind.PLAYER); }

    public static Arg<String> greedy(String id) { return new Arg<>(id, Kind.GREEDY); }

    public String id() { return id; }

    public Arg<T> optional() {
        optional = true;
        return this;
    }

    public Arg<T> suggests(List<String> values) {
        List<String> fixed = List.copyOf(values);
        suggests = (ctx, prefix) -> fixed;
        return this;
    }

    public Arg<T> suggests(Suggester suggester) {
        suggests = suggester;
        return this;
    }

    /** How help shows it: <id> when needed, [id] when optional, with ... for the rest of the line. */
    String usage() {
        String name = id + (kind == Kind.GREEDY ? "..." : "");
        return optional ? "[" + name + "]" : "<" + name + ">";
    }
}
