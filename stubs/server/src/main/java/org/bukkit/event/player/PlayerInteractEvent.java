// Stand-in for Bukkit's PlayerInteractEvent: a click on a block or the air, or a step on a plate.
// Cancelling denies both the block's use and the item's, as in Bukkit.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Cancellation is read from the block result alone: with no clicked block it starts as DENY, so
 * the event reports cancelled at once. setCancelled(true) denies both results, while
 * setCancelled(false) turns only DENY results back to DEFAULT and keeps ALLOW.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block blockClicked;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock,
            BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
        this.useItemInHand = Event.Result.DEFAULT;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() { return action; }

    /** The item in the hand, or null. */
    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return blockClicked; }

    public BlockFace getBlockFace() { return blockFace; }

    public EquipmentSlot getHand() { return hand; }

    public boolean hasBlock() { return blockClicked != null; }

    public boolean hasItem() { return item != null; }

    public Event.Result useInteractedBlock() { return useClickedBlock; }

    public void setUseInteractedBlock(Event.Result useInteractedBlock) { this.useClickedBlock = useInteractedBlock; }

    public Event.Result useItemInHand() { return useItemInHand; }

    public void setUseItemInHand(Event.Result useItemInHand) { this.useItemInHand = useItemInHand; }

    @Override public boolean isCancelled() { return useInteractedBlock() == Event.Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Event.Result.DENY : useInteractedBlock() == Event.Result.DENY ? Event.Result.DEFAULT : useInteractedBlock());
        setUseItemInHand(cancel ? Event.Result.DENY : useItemInHand() == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand());
    }
}
