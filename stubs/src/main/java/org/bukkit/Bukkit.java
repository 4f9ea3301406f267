// Stand-in for the Bukkit API (pre-1.13): only the members the plugin and the stand-in server call.
package org.bukkit;

import org.bukkit.inventory.Inventory;

import standin.Server;

public final class Bukkit {
	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		Bukkit.server = server;
	}

	public static Inventory createInventory(Object holder, int size, String title) {
		return new Inventory(size, title);
	}
}
