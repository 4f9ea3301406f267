// Stand-in for the Bukkit API (pre-1.13): a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
