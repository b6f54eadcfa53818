// Stand-in for vystorm_core's declarative command tree: a node with its aliases, permission,
// player-only flag, visibility switch, typed arguments, sub-commands and handler.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public final class CommandSpec {
    @FunctionalInterface
    public interface Executor {
        void run(CommandContext ctx);
    }

    final String name;
    final List<String> aliases;
    final String permission;
    final boolean playerOnly;
    final BooleanSupplier visibleWhen;
    final List<Arg<?>> args;
    final List<CommandSpec> subs;
    final Executor executes;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        permission = b.permission;
        playerOnly = b.playerOnly;
        visibleWhen = b.visibleWhen;
        args = List.copyOf(b.args);
        subs = b.subs.stream().map(Builder::build).toList();
        executes = b.executes;
    }

    public static Builder command(String name) { return new Builder(name); }

    public String name() { return name; }

    /** The typed arguments of this node, in their order. */
    public List<Arg<?>> args() { return args; }

    boolean visible() { return visibleWhen == null || visibleWhen.getAsBoolean(); }

    boolean permitted(org.bukkit.command.CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private final List<Arg<?>> args = new ArrayList<>();
        private final List<Builder> subs = new ArrayList<>();
        private String permission;
        private boolean playerOnly;
        private BooleanSupplier visibleWhen;
        private Executor executes;

        private Builder(String name) { this.name = name; }

        public Builder aliases(String... names) {
            aliases.addAll(List.of(names));
            return this;
        }

        public Builder permission(String node) {
            permission = node;
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        /** Asked on every dispatch and completion: false hides and refuses the branch. */
        public Builder visibleWhen(BooleanSupplier visible) {
            visibleWhen = visible;
            return this;
        }

        public Builder arg(Arg<?> arg) {
            args.add(arg);
            return this;
        }

        public Builder sub(String name, Function<Builder, Builder> sub) {
            subs.add(sub.apply(new Builder(name)));
            return this;
        }

        public Builder executes(Executor executor) {
            executes = executor;
            return this;
        }

        public CommandSpec build() { return new CommandSpec(this); }
    }
}
