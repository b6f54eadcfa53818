// Part of the stand-in Paper server: the console lines for what players and the world do to
// blocks and entities. Each fires the event Paper fires for it and, unless a plug-in cancels it,
// does the thing; each prints one short result line. Player verbs work in the player's world.
package standin.server.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import standin.server.Console;

final class WorldVerbs {
    /** A piston moves at most this many blocks. */
    private static final int PUSH_LIMIT = 12;

    private WorldVerbs() {}

    /** A verb's body; it throws Usage when its words do not fit. */
    private interface Body {
        void run(List<String> words);
    }

    private static final class Usage extends RuntimeException {
        Usage() { super(null, null, false, false); }
    }

    static void register() {
        verb("setblock", "setblock WORLD X Y Z MATERIAL   (or block data: oak_door[open=true])", 5, WorldVerbs::setblock);
        verb("block", "block WORLD X Y Z", 4, WorldVerbs::block);
        verb("sign", "sign NAME X Y Z line1|line2|...", 4, WorldVerbs::sign);
        verb("rclick", "rclick NAME X Y Z [sneak]", 4, WorldVerbs::rclick);
        verb("break", "break NAME X Y Z", 4, WorldVerbs::breakBlock);
        verb("place", "place NAME X Y Z MATERIAL", 5, WorldVerbs::place);
        verb("bucket", "bucket NAME X Y Z empty|fill", 5, WorldVerbs::bucket);
        verb("open", "open NAME X Y Z", 4, WorldVerbs::open);
        verb("spawn", "spawn armor_stand|item_frame|villager|minecart|cow WORLD X Y Z", 5, WorldVerbs::spawn);
        verb("hit", "hit NAME ID", 2, WorldVerbs::hit);
        verb("use", "use NAME ID", 2, WorldVerbs::use);
        verb("explode", "explode WORLD X Y Z RADIUS", 5, WorldVerbs::explode);
        verb("flow", "flow WORLD X Y Z X2 Y2 Z2", 7, WorldVerbs::flow);
        verb("piston", "piston WORLD X Y Z NORTH|EAST|SOUTH|WEST|UP|DOWN push|pull", 6, WorldVerbs::piston);
    }

    /** Takes every line of the verb; too few words or bad ones print its usage line. */
    private static void verb(String name, String usage, int minWords, Body body) {
        Console.register(name, usage, words -> {
            try {
                if (words.size() < minWords) throw new Usage();
                body.run(words);
            } catch (Usage | IllegalArgumentException bad) {
                Console.print("usage: " + usage);
            }
            return true;
        });
    }

    // Word readers: each throws Usage (or IllegalArgumentException) on a bad word.

    private static World world(String name) {
        World world = Worlds.get(name);
        if (world == null) throw new Usage();
        return world;
    }

    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new Usage();
        return player;
    }

    private static int coordinate(String word) { return Integer.parseInt(word); }

    private static Block at(World world, List<String> words, int from) {
        return world.getBlockAt(coordinate(words.get(from)), coordinate(words.get(from + 1)), coordinate(words.get(from + 2)));
    }

    /** The block at words 1..3 in the world of the player named by word 0. */
    private static Block playerBlock(List<String> words) { return at(player(words.get(0)).getWorld(), words, 1); }

    private static Entity entity(String id) {
        Entity entity = Worlds.entity(Integer.parseInt(id.startsWith("#") ? id.substring(1) : id));
        if (entity == null) throw new Usage();
        return entity;
    }

    private static String where(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static String plain(Component line) { return line == null ? "" : PlainTextComponentSerializer.plainText().serialize(line); }

    private static boolean fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    // The verbs.

    private static void setblock(List<String> words) {
        Block block = at(world(words.get(0)), words, 1);
        String text = String.join(" ", words.subList(4, words.size()));
        block.setBlockData(Bukkit.createBlockData(text));
        Console.print("setblock: " + where(block) + " is " + block.getBlockData().getAsString());
    }

    private static void block(List<String> words) {
        Block block = at(world(words.get(0)), words, 1);
        Console.print("block: " + where(block) + " is " + block.getType() + " " + block.getBlockData().getAsString());
        BlockState state = block.getState();
        if (state instanceof Sign sign) {
            for (Side side : Side.values())
                Console.print("  " + side.name().toLowerCase(Locale.ROOT) + ": "
                        + sign.getSide(side).lines().stream().map(WorldVerbs::plain).collect(Collectors.joining(" | ")));
            if (sign.isWaxed()) Console.print("  waxed");
        } else if (state instanceof Container container) {
            long used = Arrays.stream(container.getSnapshotInventory().getContents()).filter(item -> item != null).count();
            Console.print("  " + used + " of " + container.getSnapshotInventory().getSize() + " slots filled");
        }
    }

    private static void sign(List<String> words) {
        Player player = player(words.get(0));
        Block block = playerBlock(words);
        if (!(block.getState() instanceof Sign)) block.setType(Material.OAK_SIGN);
        if (((Sign) block.getState()).isWaxed()) {
            // A waxed sign cannot be edited, so no event fires.
            Console.print("sign: " + where(block) + " is waxed");
            return;
        }
        String[] texts = String.join(" ", words.subList(4, words.size())).split("\\|", -1);
        if (texts.length > 4) throw new Usage();
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) lines.add(i < texts.length ? Component.text(texts[i]) : Component.empty());
        SignChangeEvent event = new SignChangeEvent(block, player, lines, Side.FRONT);
        if (!fire(event)) {
            Console.print("sign: cancelled");
            return;
        }
        if (!(block.getState() instanceof Sign sign)) {
            Console.print("sign: " + where(block) + " is no longer a sign");
            return;
        }
        SignSide front = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4; i++) front.line(i, event.line(i));
        sign.update();
        Console.print("sign: " + where(block) + " reads " + front.lines().stream().map(WorldVerbs::plain).collect(Collectors.joining(" | ")));
    }

    private static void rclick(List<String> words) {
        Player player = player(words.get(0));
        Block block = playerBlock(words);
        boolean sneak = words.size() > 4 && words.get(4).equalsIgnoreCase("sneak");
        if (words.size() > 4 && !sneak) throw new Usage();
        boolean wasSneaking = player.isSneaking();
        player.setSneaking(sneak);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND);
        try {
            Bukkit.getPluginManager().callEvent(event);
        } finally {
            player.setSneaking(wasSneaking);
        }
        if (event.useInteractedBlock() == Event.Result.DENY) {
            Console.print("rclick: cancelled");
            return;
        }
        BlockData data = block.getBlockData();
        if (block.getState() instanceof Container) {
            openContainer(player, block);
        } else if (data instanceof Openable openable && !block.getType().name().startsWith("IRON_")) {
            openable.setOpen(!openable.isOpen());
            block.setBlockData(openable);
            Console.print("rclick: " + block.getType() + " at " + where(block) + " now " + (openable.isOpen() ? "open" : "closed"));
        } else if (data instanceof Powerable switched && block.getType().isInteractable()) {
            // A button here stays powered until it is clicked again; in Paper it switches itself
            // off after a short delay, and only a lever toggles.
            switched.setPowered(!switched.isPowered());
            block.setBlockData(switched);
            Console.print("rclick: " + block.getType() + " at " + where(block) + " now " + (switched.isPowered() ? "on" : "off"));
        } else {
            Console.print("rclick: " + block.getType() + " at " + where(block) + ", nothing to use");
        }
    }

    private static void breakBlock(List<String> words) {
        Player player = player(words.get(0));
        Block block = playerBlock(words);
        Material was = block.getType();
        if (!fire(new BlockBreakEvent(block, player))) {
            Console.print("break: cancelled");
            return;
        }
        // Nothing drops here, neither the block's item nor a container's contents; in Paper a
        // survival break drops both.
        block.setType(Material.AIR);
        Console.print("break: " + was + " at " + where(block) + " broken");
    }

    private static void place(List<String> words) {
        Player player = player(words.get(0));
        Block block = playerBlock(words);
        Material type = Material.matchMaterial(words.get(4));
        if (type == null || !type.isBlock()) throw new Usage();
        // As in Paper, the block is placed first and put back if the event is cancelled.
        BlockState replaced = block.getState();
        // The block is set whatever stands there; Paper lets a player place only into air, a
        // liquid or another replaceable block.
        block.setType(type);
        if (!fire(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), new ItemStack(type), player, true, EquipmentSlot.HAND))) {
            replaced.update(true, false);
            Console.print("place: cancelled");
            return;
        }
        Console.print("place: " + type + " at " + where(block));
    }

    private static void bucket(List<String> words) {
        Player player = player(words.get(0));
        Block block = playerBlock(words);
        Block below = block.getRelative(BlockFace.DOWN);
        switch (words.get(4).toLowerCase(Locale.ROOT)) {
            case "empty" -> {
                if (!fire(new PlayerBucketEmptyEvent(player, block, below, BlockFace.UP, Material.WATER_BUCKET, new ItemStack(Material.WATER_BUCKET)))) {
                    Console.print("bucket: cancelled");
                    return;
                }
                // Water is poured into the given block even when it is solid; in Paper a bucket
                // empties only into a replaceable block.
                block.setType(Material.WATER);
                Console.print("bucket: water poured at " + where(block));
            }
            case "fill" -> {
                if (!block.isLiquid()) {
                    Console.print("bucket: no liquid at " + where(block));
                    return;
                }
                if (!fire(new PlayerBucketFillEvent(player, block, block, BlockFace.UP, Material.BUCKET, new ItemStack(Material.BUCKET)))) {
                    Console.print("bucket: cancelled");
                    return;
                }
                Material was = block.getType();
                block.setType(Material.AIR);
                Console.print("bucket: " + was + " taken from " + where(block));
            }
            default -> throw new Usage();
        }
    }

    private static void open(List<String> words) {
        Player player = player(words.get(0));
        Block block = playerBlock(words);
        if (!(block.getState() instanceof Container)) {
            Console.print("open: no container at " + where(block));
            return;
        }
        openContainer(player, block);
    }

    /** openInventory fires InventoryOpenEvent and gives null when it was cancelled. */
    private static void openContainer(Player player, Block block) {
        Container container = (Container) block.getState();
        boolean opened = player.openInventory(container.getInventory()) != null;
        Console.print("open: " + (opened ? player.getName() + " opened " + block.getType() + " at " + where(block) : "cancelled"));
    }

    private static void spawn(List<String> words) {
        EntityType type = EntityType.valueOf(words.get(0).toUpperCase(Locale.ROOT));
        if (!Creatures.KINDS.containsKey(type) || type == EntityType.TNT) throw new Usage();
        World world = world(words.get(1));
        Location location = new Location(world, Double.parseDouble(words.get(2)), Double.parseDouble(words.get(3)), Double.parseDouble(words.get(4)));
        Entity entity = world.spawn(location, Creatures.KINDS.get(type));
        Console.print("spawn: " + type + " #" + entity.getEntityId() + " at " + world.getName() + " "
                + location.getX() + " " + location.getY() + " " + location.getZ());
    }

    private static void hit(List<String> words) {
        Player player = player(words.get(0));
        Entity entity = entity(words.get(1));
        String name = entity.toString();
        if (entity instanceof Hanging hanging) {
            if (!fire(new HangingBreakByEntityEvent(hanging, player, HangingBreakEvent.RemoveCause.ENTITY))) {
                Console.print("hit: " + name + " cancelled");
                return;
            }
            entity.remove();
            Console.print("hit: " + name + " broken");
        } else if (entity instanceof Vehicle vehicle) {
            if (!fire(new VehicleDamageEvent(vehicle, player, 1.0))) {
                Console.print("hit: " + name + " cancelled");
            } else if (!fire(new VehicleDestroyEvent(vehicle, player))) {
                Console.print("hit: " + name + " damaged, destroy cancelled");
            } else {
                entity.remove();
                Console.print("hit: " + name + " destroyed");
            }
        } else {
            // Only the event fires, and the entity's health stays as it was; in Paper an
            // uncancelled hit takes the damage from it.
            boolean hurt = fire(new EntityDamageByEntityEvent(player, entity, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
            Console.print("hit: " + name + (hurt ? " damaged" : " cancelled"));
        }
    }

    private static void use(List<String> words) {
        Player player = player(words.get(0));
        Entity entity = entity(words.get(1));
        // Nothing follows the event here; in Paper an uncancelled use acts, such as a villager
        // opening its trades or an item frame turning its item.
        boolean used = fire(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
        Console.print("use: " + entity + (used ? " used" : " cancelled"));
    }

    private static void explode(List<String> words) {
        Block center = at(world(words.get(0)), words, 1);
        int radius = Integer.parseInt(words.get(4));
        if (radius < 0) throw new Usage();
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -radius; dy <= radius; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    // Blocks are picked by a plain sphere with no blast resistance, so obsidian is
                    // blown up too; Paper casts rays whose strength each block's resistance wears
                    // down.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    Block block = center.getRelative(dx, dy, dz);
                    // Air is not blown up, and liquids and bedrock withstand explosions.
                    if (!block.isEmpty() && !block.isLiquid() && block.getType() != Material.BEDROCK) blocks.add(block);
                }
        Location location = center.getLocation().add(0.5, 0.5, 0.5);
        TNTPrimed tnt = center.getWorld().spawn(location, TNTPrimed.class);
        int inRadius = blocks.size();
        EntityExplodeEvent event = new EntityExplodeEvent(tnt, location, blocks, 1.0f);
        boolean goes = fire(event);
        tnt.remove();
        if (!goes) {
            Console.print("explode: cancelled");
            return;
        }
        // Removed blocks drop nothing, whatever the event's yield; in Paper the yield sets the
        // chance that each block drops as an item.
        for (Block block : event.blockList()) block.setType(Material.AIR);
        Console.print("explode: " + event.blockList().size() + " of " + inRadius + " blocks removed");
    }

    private static void flow(List<String> words) {
        World world = world(words.get(0));
        Block from = at(world, words, 1), to = at(world, words, 4);
        if (!from.isLiquid()) {
            Console.print("flow: no liquid at " + where(from));
            return;
        }
        if (!fire(new BlockFromToEvent(from, to))) {
            Console.print("flow: cancelled");
            return;
        }
        to.setType(from.getType());
        Console.print("flow: " + from.getType() + " flowed to " + where(to));
    }

    private static void piston(List<String> words) {
        Block piston = at(world(words.get(0)), words, 1);
        BlockFace facing = BlockFace.valueOf(words.get(4).toUpperCase(Locale.ROOT));
        if (facing == BlockFace.SELF) throw new Usage();
        boolean push = switch (words.get(5).toLowerCase(Locale.ROOT)) {
            case "push" -> true;
            case "pull" -> false;
            default -> throw new Usage();
        };
        // Pushing moves the row in front of the piston; pulling (a sticky piston) the one block
        // in front of its extended head.
        List<Block> moved = new ArrayList<>();
        Block next = piston.getRelative(facing);
        if (!push) next = next.getRelative(facing);
        while (!next.isEmpty() && !next.isLiquid()) {
            // Block entities and bedrock cannot be moved, and a piston moves at most 12 blocks.
            if (next.getType().isContainer() || next.getType() == Material.BEDROCK || moved.size() == PUSH_LIMIT) {
                Console.print("piston: blocked at " + where(next));
                return;
            }
            moved.add(next);
            if (!push) break;
            next = next.getRelative(facing);
        }
        // The piston block itself is neither checked nor changed; in Paper it must be a piston,
        // and it extends or retracts with the move.
        BlockFace direction = push ? facing : facing.getOppositeFace();
        boolean goes = push ? fire(new BlockPistonExtendEvent(piston, moved, direction))
                : fire(new BlockPistonRetractEvent(piston, moved, direction));
        if (!goes) {
            Console.print("piston: cancelled");
            return;
        }
        // The farthest block moves first, so none overwrites another.
        for (int i = moved.size() - 1; i >= 0; i--) {
            Block block = moved.get(i);
            block.getRelative(direction).setBlockData(block.getBlockData());
            block.setType(Material.AIR);
        }
        Console.print("piston: " + (push ? "pushed " : "pulled ") + moved.size() + " blocks " + direction);
    }
}
