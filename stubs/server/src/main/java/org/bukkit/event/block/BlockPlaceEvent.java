// Stand-in for Bukkit's BlockPlaceEvent: a player has placed a block; cancelled, the block's old
// state comes back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the placed block, replaced state, item, player and hand, plus a cancel flag; placedAgainst
 * and canBuild are ignored here, while Bukkit keeps them for getBlockAgainst and canBuild.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    protected final BlockState replacedBlockState;
    protected final ItemStack itemInHand;
    protected final Player player;
    protected final EquipmentSlot hand;
    protected boolean cancel;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst,
            ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
        this.hand = hand;
    }

    public Player getPlayer() { return player; }

    public BlockState getBlockReplacedState() { return replacedBlockState; }

    public ItemStack getItemInHand() { return itemInHand; }

    public EquipmentSlot getHand() { return hand; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
