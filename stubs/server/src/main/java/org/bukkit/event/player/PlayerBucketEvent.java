// Stand-in for Bukkit's PlayerBucketEvent: a bucket emptied or filled at a block.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Carries the bucket use's blocks, clicked face and bucket material; the stored item can be
 * replaced through setItemStack, and a plain flag cancels the use.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;
    private ItemStack itemStack;
    private boolean cancelled;

    protected PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace,
            Material bucket, ItemStack itemInHand) {
        super(who);
        this.block = block;
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
        this.itemStack = itemInHand;
    }

    /** The block the fluid goes into or comes from. */
    public Block getBlock() { return block; }

    public Block getBlockClicked() { return blockClicked; }

    public BlockFace getBlockFace() { return blockFace; }

    public Material getBucket() { return bucket; }

    public ItemStack getItemStack() { return itemStack; }

    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
