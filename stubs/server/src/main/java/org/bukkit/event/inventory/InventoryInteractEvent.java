// Stand-in for Bukkit's InventoryInteractEvent: a click or drag in an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Cancelled means Result DENY; uncancelling sets DEFAULT, and ALLOW counts as not cancelled.
 */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Event.Result result = Event.Result.DEFAULT;

    protected InventoryInteractEvent(InventoryView transaction) { super(transaction); }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    public Event.Result getResult() { return result; }

    public void setResult(Event.Result result) { this.result = result; }

    @Override public boolean isCancelled() { return result == Event.Result.DENY; }

    @Override public void setCancelled(boolean cancel) { result = cancel ? Event.Result.DENY : Event.Result.DEFAULT; }
}
