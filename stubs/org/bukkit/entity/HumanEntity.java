// Stand-in for the Bukkit API: the type InventoryCloseEvent.getPlayer() returns.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
