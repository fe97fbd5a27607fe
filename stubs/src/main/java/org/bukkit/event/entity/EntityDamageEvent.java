// Stand-in for the Bukkit API: only players take damage here.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class EntityDamageEvent {

    public enum DamageCause {
        FALL
    }

    private final Player entity;
    private final DamageCause cause;
    private boolean cancelled;

    public EntityDamageEvent(Player entity, DamageCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    /**
     * Returns a Player, where Bukkit's getEntity returns any Entity.
     */
    public Player getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
