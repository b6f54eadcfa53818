// Stand-in for vystorm_core's command framework: a CommandSpec becomes a server command with its
// aliases; dispatch walks the tree, fills the typed arguments, checks permission, player-only and
// visibility, and tab completion comes from the same tree.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import Vystorm.vystorm_core.lang.Lang;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.server.Console;

public final class CommandInterface {
    private static final int HELP_PAGE = 10;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public Registration register(Plugin plugin, Lang lang, CommandSpec spec) {
        // The stand-in's own replies (usage, refusals) are English; the plug-in's lang is not needed.
        Registration registration = new Registration(plugin, spec);
        registrations.add(registration);
        Bukkit.getServer().getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), registration.command);
        return registration;
    }

    /**
     * Sends the command lists to the players again, as after a visibility change; the stand-in
     * prints what each online player can now use.
     */
    public void refresh() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            List<String> names = new ArrayList<>();
            for (Registration r : registrations)
                for (CommandSpec sub : r.spec.subs)
                    if (sub.visible() && sub.permitted(player)) names.add(sub.name);
            Console.print("Command list sent again to " + player.getName() + ": " + String.join(" ", names));
        }
    }

    /** One registered command tree. */
    public static final class Registration {
        private final Plugin plugin;
        private final CommandSpec spec;
        private final Command command;

        Registration(Plugin plugin, CommandSpec spec) {
            this.plugin = plugin;
            this.spec = spec;
            this.command = new Command(spec.name, "", "/" + spec.name, spec.aliases) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    dispatch(sender, label, args);
                    return true;
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    return complete(sender, alias, args);
                }
            };
        }

        /** Lists the visible sub-commands the sender may use, one page of them. */
        public void help(CommandSender sender, String label, int page) {
            List<String> lines = new ArrayList<>();
            collect(sender, spec, "/" + label, lines);
            int pages = Math.max(1, (lines.size() + HELP_PAGE - 1) / HELP_PAGE);
            int shown = Math.clamp(page, 1, pages);
            sender.sendMessage(Component.text("/" + label + " — " + plugin.getName() + " (page " + shown + "/" + pages + ")",
                    NamedTextColor.GOLD));
            for (String line : lines.subList((shown - 1) * HELP_PAGE, Math.min(lines.size(), shown * HELP_PAGE)))
                sender.sendMessage(Component.text(line));
        }

        private static void collect(CommandSender sender, CommandSpec node, String path, List<String> into) {
            for (CommandSpec sub : node.subs) {
                if (!sub.visible() || !sub.permitted(sender)) continue;
                String here = path + " " + sub.name;
                if (sub.executes != null) into.add(here + usage(sub));
                collect(sender, sub, here, into);
            }
        }

        private static String usage(CommandSpec node) {
            StringBuilder out = new StringBuilder();
            for (Arg<?> arg : node.args) out.append(' ').append(arg.usage());
            return out.toString();
        }

        private static CommandSpec sub(CommandSpec node, String word, CommandSender sender) {
            for (CommandSpec sub : node.subs)
                if (sub.name.equalsIgnoreCase(word) && sub.visible() && sub.permitted(sender)) return sub;
            return null;
        }

        private void dispatch(CommandSender sender, String label, String[] args) {
            CommandSpec node = spec;
            String path = "/" + label;
            int at = 0;
            if (!node.permitted(sender)) {
                refuse(sender, "You may not use this command.");
                return;
            }
            for (; at < args.length; at++) {
                CommandSpec next = null;
                for (CommandSpec sub : node.subs)
                    if (sub.name.equalsIgnoreCase(args[at]) && sub.visible()) next = sub;
                if (next == null) break;
                if (!next.permitted(sender)) {
                    refuse(sender, "You may not use this command.");
                    return;
                }
                node = next;
                path += " " + node.name;
            }
            if (node.playerOnly && !(sender instanceof Player)) {
                refuse(sender, "Only players can use " + path + ".");
                return;
            }
            Map<String, Object> values = new HashMap<>();
            int word = at;
            for (Arg<?> arg : node.args) {
                if (word >= args.length) {
                    if (arg.optional) continue;
                    refuse(sender, "Usage: " + path + usage(node));
                    return;
                }
                if (arg.kind == Arg.Kind.GREEDY) {
                    values.put(arg.id(), String.join(" ", Arrays.copyOfRange(args, word, args.length)));
                    word = args.length;
                } else {
                    if (arg.kind == Arg.Kind.PLAYER && !args[word].matches("[A-Za-z0-9_]{1,16}")) {
                        refuse(sender, "Not a player name: " + args[word]);
                        return;
                    }
                    values.put(arg.id(), args[word++]);
                }
            }
            if (word < args.length) {
                // A word no visible branch takes: hidden branches are refused like unknown ones.
                refuse(sender, node.args.isEmpty() && !node.subs.isEmpty()
                        ? "Unknown sub-command: " + args[word] + ". See " + "/" + label + "."
                        : "Usage: " + path + usage(node));
                return;
            }
            if (node.executes == null) {
                help(sender, label, 1);
                return;
            }
            node.executes.run(new CommandContext(sender, label, node, values, this));
        }

        private List<String> complete(CommandSender sender, String alias, String[] args) {
            CommandSpec node = spec;
            int at = 0;
            for (; at < args.length - 1; at++) {
                CommandSpec next = sub(node, args[at], sender);
                if (next == null) break;
                node = next;
            }
            String prefix = args.length == 0 ? "" : args[args.length - 1];
            int index = args.length - 1 - at;
            List<String> out = new ArrayList<>();
            if (index == 0)
                for (CommandSpec sub : node.subs) if (sub.visible() && sub.permitted(sender)) out.add(sub.name);
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < node.args.size(); i++) {
                Arg<?> arg = node.args.get(i);
                if (i == index || arg.kind == Arg.Kind.GREEDY && i < index) {
                    CommandContext ctx = new CommandContext(sender, alias, node, values, this);
                    if (arg.suggests != null) out.addAll(arg.suggests.suggest(ctx, prefix));
                    else if (arg.kind == Arg.Kind.PLAYER)
                        for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
                    break;
                }
                if (at + i < args.length) values.put(arg.id(), args[at + i]);
            }
            String lower = prefix.toLowerCase(Locale.ROOT);
            return out.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lower)).distinct().toList();
        }

        private static void refuse(CommandSender sender, String text) {
            sender.sendMessage(Component.text(text, NamedTextColor.RED));
        }
    }
}
