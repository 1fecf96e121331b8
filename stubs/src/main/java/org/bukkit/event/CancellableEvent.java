// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.event;

/** Stand-in helper: the one place the cancelled flag of every cancellable event is kept. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
