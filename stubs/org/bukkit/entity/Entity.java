// Stand-in for the Bukkit API: ProtocolLib's ProtocolManager names this type.
package org.bukkit.entity;

public interface Entity {
}
