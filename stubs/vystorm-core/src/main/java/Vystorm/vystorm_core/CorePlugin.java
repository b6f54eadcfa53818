// Stand-in for the vystorm_core plug-in's main class: it publishes the API, listens for joins,
// quits and moves, registers /vmenu and adds the console verbs that stand in for a player
// working the core's screens (view, act, answer, close, menu, pmenu) and for the core's own
// tools (papi, ranking, inbox, switch).
package Vystorm.vystorm_core;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import standin.server.Console;

public final class CorePlugin extends JavaPlugin implements Listener {
    private API api;

    API api() { return api; }

    @Override
    public void onEnable() {
        api = new API(this);
        on(PlayerJoinEvent.class, EventPriority.MONITOR, e -> {
            api.area().regions().joined(e.getPlayer());
            api.message().inbox().deliver(e.getPlayer());
        });
        on(PlayerQuitEvent.class, EventPriority.MONITOR, e -> {
            Screens.forget(e.getPlayer());
            api.area().regions().left(e.getPlayer());
        });
        on(PlayerMoveEvent.class, EventPriority.MONITOR, e -> {
            if (!e.isCancelled()) api.area().regions().moved(e.getPlayer(), e.getTo());
        });
        getServer().getCommandMap().register("vystorm_core", new Command("vmenu", "The main menu",
                "/vmenu [entry]", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(Component.text("The main menu is for players."));
                    return true;
                }
                MainMenu.show(player, args.length == 0 ? null : String.join(" ", args));
                return true;
            }
        });
        verbs();
        CoreApi.set(api);
    }

    @Override
    public void onDisable() {
        CoreApi.set(null);
        Screens.clear();
        MainMenu.clear();
    }

    private <E extends Event> void on(Class<E> type, EventPriority priority, java.util.function.Consumer<E> handler) {
        getServer().getPluginManager().registerEvent(type, this, priority, (listener, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, this);
    }

    /** The player a console line names, or a printed complaint and null. */
    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) Console.print("No player " + name + " is online.");
        return player;
    }

    private void verbs() {
        // Registered after the server's own view and close (chests), so these run when no chest is open.
        Console.register("view", "view NAME", w -> {
            if (w.size() != 1) return false;
            Player p = player(w.get(0));
            if (p != null && !Screens.view(p)) Console.print(p.getName() + " has nothing open.");
            return true;
        });
        Console.register("close", "close NAME", w -> {
            if (w.size() != 1) return false;
            Player p = player(w.get(0));
            if (p != null && !Screens.close(p)) Console.print(p.getName() + " has nothing open.");
            return true;
        });
        Console.register("act", "act NAME WIDGET [VALUE]  (a panel widget by number, id or label)", w -> {
            if (w.size() < 2) return false;
            Player p = player(w.get(0));
            if (p == null) return true;
            Screens.Screen panel = Screens.panel(p);
            if (panel == null) Console.print(p.getName() + " has no panel open.");
            else panel.act(p, w.subList(1, w.size()));
            return true;
        });
        Console.register("answer", "answer NAME BUTTON|TEXT  (the open dialog or player picker)", w -> {
            if (w.isEmpty()) return false;
            Player p = player(w.get(0));
            if (p == null) return true;
            Screens.Screen top = Screens.overlay(p);
            if (top == null) Console.print(p.getName() + " has no dialog or picker open.");
            else top.answer(p, String.join(" ", w.subList(1, w.size())));
            return true;
        });
        Console.register("menu", "menu NAME [ENTRY]  (the core's main menu, as /vmenu)", w -> {
            if (w.isEmpty()) return false;
            Player p = player(w.get(0));
            if (p != null) MainMenu.show(p, w.size() > 1 ? String.join(" ", w.subList(1, w.size())) : null);
            return true;
        });
        Console.register("pmenu", "pmenu NAME TARGET [ENTRY]  (the core's player menu on TARGET)", w -> {
            if (w.size() < 2) return false;
            Player p = player(w.get(0)), target = p == null ? null : player(w.get(1));
            if (target != null) api.gui().playerMenu().show(p, target, w.size() > 2 ? w.get(2) : null);
            return true;
        });
        Console.register("papi", "papi NAME TEXT  (fills %namespace_key% placeholders for NAME)", w -> {
            if (w.size() < 2) return false;
            OfflinePlayer p = Bukkit.getOfflinePlayerIfCached(w.get(0));
            if (p == null) Console.print("No player " + w.get(0) + " is known.");
            else Console.print("papi " + w.get(0) + ": "
                    + api.placeholders().apply(p, String.join(" ", w.subList(1, w.size()))));
            return true;
        });
        Console.register("ranking", "ranking NAMESPACE RANKING N  (a published top list)", w -> {
            if (w.size() != 3) return false;
            try {
                api.placeholders().printRanking(w.get(0), w.get(1), Integer.parseInt(w.get(2)));
            } catch (NumberFormatException notNumber) {
                return false;
            }
            return true;
        });
        Console.register("inbox", "inbox NAME  (messages waiting for NAME's next join)", w -> {
            if (w.size() != 1) return false;
            OfflinePlayer p = Bukkit.getOfflinePlayerIfCached(w.get(0));
            UUID id = p == null ? null : p.getUniqueId();
            List<String> pending = id == null ? List.of() : api.message().inbox().pending(id);
            Console.print("inbox " + w.get(0) + ": " + pending.size() + " message(s)");
            for (String message : pending) Console.print("  " + message);
            return true;
        });
        Console.register("switch", "switch [PLUGIN [PATH on|off]]  (the core's config editor)", w -> {
            if (w.size() > 3 || w.size() == 3 && !w.get(2).matches("(?i)on|off")) return false;
            api.settings().config().console(w);
            return true;
        });
    }
}
