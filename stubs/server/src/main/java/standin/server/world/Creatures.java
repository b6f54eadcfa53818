// Part of the stand-in Paper server: the non-player entities of its worlds (armor stands, item
// frames, villagers, minecarts, cows, lit TNT). They stand where they were spawned; nothing moves
// them.
package standin.server.world;

import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;

/**
 * spawn builds the creature for one of six entity interfaces and adds it to Worlds; each creature
 * takes its id from Worlds, keeps a location that only teleport changes, and remove marks it
 * invalid and drops it from Worlds.
 */
final class Creatures {
    static final Map<EntityType, Class<? extends Entity>> KINDS = Map.of(EntityType.ARMOR_STAND, ArmorStand.class,
            EntityType.ITEM_FRAME, ItemFrame.class, EntityType.VILLAGER, Villager.class,
            EntityType.MINECART, Minecart.class, EntityType.COW, Cow.class, EntityType.TNT, TNTPrimed.class);

    private Creatures() {}

    static <T extends Entity> T spawn(Location at, Class<T> type) {
        Creature creature;
        if (type == ArmorStand.class) creature = new Stand(at);
        else if (type == ItemFrame.class) creature = new Frame(at);
        else if (type == Villager.class) creature = new Trader(at);
        else if (type == Minecart.class) creature = new Cart(at);
        else if (type == Cow.class) creature = new Calf(at);
        else if (type == TNTPrimed.class) creature = new Lit(at);
        else throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        Worlds.add(creature);
        return type.cast(creature);
    }

    abstract static class Creature implements Entity {
        private final int id = Worlds.nextEntityId();
        private final UUID uuid = UUID.randomUUID();
        private final EntityType type;
        private Location location;
        private boolean valid = true;

        Creature(EntityType type, Location location) {
            this.type = type;
            this.location = location;
        }

        public EntityType getType() { return type; }

        @Override public UUID getUniqueId() { return uuid; }

        @Override public int getEntityId() { return id; }

        @Override public Location getLocation() { return location.clone(); }

        @Override public World getWorld() { return location.getWorld(); }

        @Override public boolean teleport(Location location) {
            this.location = location.clone();
            return true;
        }

        @Override public void remove() {
            valid = false;
            Worlds.forget(this);
        }

        @Override public boolean isValid() { return valid; }

        @Override public String toString() { return type + " #" + id; }
    }

    abstract static class Living extends Creature implements LivingEntity {
        Living(EntityType type, Location location) { super(type, location); }

        @Override public Block getTargetBlockExact(int maxDistance) {
            return Worlds.target(getLocation().add(0, 1.5, 0), maxDistance);
        }
    }

    static final class Stand extends Living implements ArmorStand {
        Stand(Location at) { super(EntityType.ARMOR_STAND, at); }
    }

    static final class Frame extends Creature implements ItemFrame {
        Frame(Location at) { super(EntityType.ITEM_FRAME, at); }
    }

    static final class Trader extends Living implements Villager {
        private Inventory inventory;

        Trader(Location at) { super(EntityType.VILLAGER, at); }

        @Override public Inventory getInventory() {
            if (inventory == null) inventory = Bukkit.createInventory(this, 9, Component.text("Villager"));
            return inventory;
        }
    }

    static final class Cart extends Creature implements Minecart {
        Cart(Location at) { super(EntityType.MINECART, at); }
    }

    static final class Calf extends Living implements Cow {
        Calf(Location at) { super(EntityType.COW, at); }
    }

    static final class Lit extends Creature implements TNTPrimed {
        Lit(Location at) { super(EntityType.TNT, at); }
    }
}
