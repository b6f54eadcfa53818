// Part of the stand-in Paper server: the console lines for players, commands, chest inventories
// and time. view, click and close hand the line on (return false) when the player has no chest
// inventory open, so that the core stand-in's screens can take it.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.server.world.Worlds;

/**
 * Binds each console verb to a handler over the shared ServerImpl; a handler returns false when
 * the words don't fit its form, so the line goes on to other handlers, and true once it has acted
 * or reported why not.
 */
final class Verbs {
    private final StandInServer owner;
    private final ServerImpl server;

    private Verbs(StandInServer owner, ServerImpl server) {
        this.owner = owner;
        this.server = server;
    }

    static void register(StandInServer owner, ServerImpl server) {
        Verbs verbs = new Verbs(owner, server);
        Console.register("join", "join NAME [nopanels]", verbs::join);
        Console.register("quit", "quit NAME", verbs::quit);
        Console.register("perm", "perm NAME PERMISSION [true|false]", verbs::perm);
        Console.register("op", "op NAME [true|false]", verbs::op);
        Console.register("tp", "tp NAME WORLD X Y Z", verbs::tp);
        Console.register("look", "look NAME X Y Z|none", verbs::look);
        Console.fallback("NAME /command ...   (a player's command)", verbs::playerCommand);
        Console.fallback("/command ...   (the console's command)", verbs::consoleCommand);
        Console.register("tab", "tab [NAME] /command ... [\"\"]   (tab completions; \"\" completes a next word)", verbs::tab);
        Console.register("view", "view NAME", verbs::view);
        Console.register("click", "click NAME SLOT [right|shift]", verbs::click);
        Console.register("close", "close NAME", verbs::close);
        Console.register("tick", "tick [N]", verbs::tick);
        Console.register("stop", "stop", verbs::stop);
    }

    private static void say(String text) { Console.print("[server] " + text); }

    /** The online player of that name; null (and says so) when there is none. */
    private OnlinePlayer online(String name) {
        OnlinePlayer player = (OnlinePlayer) server.getPlayerExact(name);
        if (player == null) say(name + " is not online");
        return player;
    }

    private boolean join(List<String> words) {
        if (words.isEmpty() || words.size() > 2 || words.size() == 2 && !words.get(1).equals("nopanels")) return false;
        String name = words.getFirst();
        if (!name.matches("\\w{1,16}")) {
            say("A player name has 1 to 16 letters, digits or _");
            return true;
        }
        if (server.getPlayerExact(name) != null) {
            say(name + " is already online");
            return true;
        }
        Profile profile = server.profiles.computeIfAbsent(Profile.idOf(name), id -> new Profile(name));
        profile.lastPlayed = System.currentTimeMillis();
        // A joining player always starts at 0 64 0 in "world", and only PlayerJoinEvent is fired,
        // unlike Paper, which fires the pre-login and login events first and puts a returning
        // player back where they left.
        OnlinePlayer player = new OnlinePlayer(profile, words.size() == 1, new Location(Worlds.get("world"), 0, 64, 0));
        synchronized (server) {
            server.online.put(profile.id, player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(event);
        if (event.joinMessage() != null) Text.show("broadcast", Text.plain(event.joinMessage()));
        return true;
    }

    private boolean quit(List<String> words) {
        if (words.size() != 1) return false;
        OnlinePlayer player = online(words.getFirst());
        if (player == null) return true;
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(event);
        synchronized (server) {
            server.online.remove(player.getUniqueId());
        }
        player.left();
        if (event.quitMessage() != null) Text.show("broadcast", Text.plain(event.quitMessage()));
        return true;
    }

    /** Sets a permission on a player, online or not (a name's UUID is known from the name). */
    private boolean perm(List<String> words) {
        if (words.size() < 2 || words.size() > 3) return false;
        boolean value = words.size() == 2 || Boolean.parseBoolean(words.get(2));
        String permission = words.get(1).toLowerCase();
        server.permissions.computeIfAbsent(server.getOfflinePlayer(words.getFirst()).getUniqueId(), id -> new HashMap<>())
                .put(permission, value);
        say(words.getFirst() + ": " + permission + " = " + value);
        return true;
    }

    private boolean op(List<String> words) {
        if (words.isEmpty() || words.size() > 2) return false;
        boolean value = words.size() == 1 || Boolean.parseBoolean(words.get(1));
        server.getOfflinePlayer(words.getFirst()).setOp(value);
        say(value ? "Made " + words.getFirst() + " a server operator" : "Made " + words.getFirst() + " no longer a server operator");
        return true;
    }

    private boolean tp(List<String> words) {
        if (words.size() != 5) return false;
        OnlinePlayer player = online(words.getFirst());
        if (player == null) return true;
        World world = Worlds.get(words.get(1));
        if (world == null) {
            say("There is no world " + words.get(1));
            return true;
        }
        Location to;
        try {
            to = new Location(world, Double.parseDouble(words.get(2)), Double.parseDouble(words.get(3)), Double.parseDouble(words.get(4)));
        } catch (NumberFormatException e) {
            return false;
        }
        if (!player.teleport(to)) say("The move of " + player.getName() + " was cancelled");
        else step(player, to.getBlock());
        return true;
    }

    /** Stepping onto a pressure plate fires the physical interaction, as walking onto it does in Paper. */
    private void step(OnlinePlayer player, Block block) {
        if (!Tag.PRESSURE_PLATES.isTagged(block.getType())) return;
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.PHYSICAL, null, block, BlockFace.SELF, null);
        server.getPluginManager().callEvent(event);
        Console.print("tp: " + block.getType() + " at " + block.getX() + " " + block.getY() + " " + block.getZ()
                + (event.useInteractedBlock() == Event.Result.DENY ? " not pressed" : " pressed"));
    }

    private boolean look(List<String> words) {
        if (words.size() == 2 && words.get(1).equals("none")) {
            OnlinePlayer player = online(words.getFirst());
            if (player != null) player.look(null);
            return true;
        }
        if (words.size() != 4) return false;
        OnlinePlayer player = online(words.getFirst());
        if (player == null) return true;
        try {
            player.look(player.getWorld().getBlockAt(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)),
                    Integer.parseInt(words.get(3))));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private boolean playerCommand(List<String> words) {
        if (words.size() < 2 || !words.get(1).startsWith("/")) return false;
        OnlinePlayer player = online(words.getFirst());
        if (player != null) player.performCommand(String.join(" ", words.subList(1, words.size())).substring(1));
        return true;
    }

    private boolean consoleCommand(List<String> words) {
        if (!words.getFirst().startsWith("/") || words.getFirst().length() < 2) return false;
        server.dispatchCommand(server.getConsoleSender(), String.join(" ", words).substring(1));
        return true;
    }

    private boolean tab(List<String> words) {
        if (words.isEmpty()) return false;
        CommandSender sender = server.getConsoleSender();
        String mark = "console tab";
        List<String> line = new ArrayList<>(words);
        if (!line.getFirst().startsWith("/")) {
            OnlinePlayer player = online(line.removeFirst());
            if (player == null) return true;
            sender = player;
            mark = player.getName() + " tab";
        }
        if (line.isEmpty() || !line.getFirst().startsWith("/")) return false;
        // "" stands for the empty word after a trailing space; a bare command completes its first word.
        if (line.getLast().equals("\"\"")) line.set(line.size() - 1, "");
        if (line.size() == 1) line.add("");
        List<String> completions = server.commands().tabComplete(sender, String.join(" ", line));
        if (completions == null) say("Unknown command " + line.getFirst());
        else Text.show(mark, String.join(", ", completions));
        return true;
    }

    private boolean view(List<String> words) {
        if (words.size() != 1) return false;
        OnlinePlayer player = (OnlinePlayer) server.getPlayerExact(words.getFirst());
        View view = player == null ? null : player.openChest();
        if (view == null) return false;
        String mark = player.getName() + " view";
        Text.show(mark, Text.plain(view.title()) + " (" + view.top().getSize() + " slots)");
        for (int slot = 0; slot < view.top().getSize(); slot++) {
            ItemStack item = view.top().getItem(slot);
            if (item != null) Text.show(mark, "slot " + slot + ": " + describe(item));
        }
        return true;
    }

    /** "name [xN] [lore | lore]": the display name, else the material. */
    private static String describe(ItemStack item) {
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        StringBuilder text = new StringBuilder(meta != null && meta.hasDisplayName()
                ? Text.plain(meta.displayName()) : item.getType().name());
        if (item.getAmount() != 1) text.append(" x").append(item.getAmount());
        if (meta != null && meta.hasLore())
            text.append(" [").append(String.join(" | ", meta.lore().stream().map(Text::plain).toList())).append("]");
        return text.toString().replace("\n", " ");
    }

    /** Fires the click on the open chest inventory; nothing else follows (no item moves). */
    private boolean click(List<String> words) {
        if (words.size() < 2 || words.size() > 3) return false;
        OnlinePlayer player = (OnlinePlayer) server.getPlayerExact(words.getFirst());
        View view = player == null ? null : player.openChest();
        if (view == null) return false;
        ClickType type = words.size() == 2 ? ClickType.LEFT : switch (words.get(2)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> null;
        };
        int slot;
        try {
            slot = Integer.parseInt(words.get(1));
        } catch (NumberFormatException e) {
            return false;
        }
        if (type == null || slot < 0 || slot >= view.top().getSize()) {
            say("Slots of this inventory are 0 to " + (view.top().getSize() - 1) + "; the click is left, right or shift");
            return true;
        }
        server.getPluginManager().callEvent(new InventoryClickEvent(view, slot, type));
        return true;
    }

    private boolean close(List<String> words) {
        if (words.size() != 1) return false;
        OnlinePlayer player = (OnlinePlayer) server.getPlayerExact(words.getFirst());
        if (player == null || player.openChest() == null) return false;
        player.closeInventory();
        return true;
    }

    private boolean tick(List<String> words) {
        if (words.size() > 1) return false;
        int ticks;
        try {
            ticks = words.isEmpty() ? 1 : Integer.parseInt(words.getFirst());
        } catch (NumberFormatException e) {
            return false;
        }
        // Each tick only advances the scheduler, unlike a Paper tick, which also runs the worlds
        // and entities.
        for (int i = 0; i < ticks; i++) owner.tick();
        return true;
    }

    private boolean stop(List<String> words) {
        if (!words.isEmpty()) return false;
        owner.stop();
        return true;
    }
}
