// Stand-in for the Bukkit API (pre-1.13): an online player; what he sees goes to the stand-in server's output.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player extends CommandSender {
	private Inventory open;
	private String displayName;
	private final Inventory inventory = new Inventory(36, "inventory") {
		@Override
		public void addItem(ItemStack... items) {
			super.addItem(items);
			for (ItemStack item : items)
				out.println(name + " receives " + describe(item));
		}
	};

	public Player(String name, PrintStream out) {
		super(name, out);
		displayName = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Inventory getInventory() {
		return inventory;
	}

	/**
	 * Gives the opened Inventory itself, or null after closing, where Bukkit gives an
	 * InventoryView that is never null.
	 */
	public Inventory getOpenInventory() {
		return open;
	}

	public void openInventory(Inventory inventory) {
		open = inventory;
		out.println(name + " opens \"" + inventory.getName() + "\"");
		for (int slot = 0; slot < inventory.getSize(); slot++)
			if (inventory.getItem(slot) != null) out.println("  " + slot + ": " + describe(inventory.getItem(slot)));
	}

	public void closeInventory() {
		open = null;
		out.println(name + " closes the inventory");
	}

	private static String describe(ItemStack item) {
		String text = item.getType() + " x" + item.getAmount();
		if (item.hasItemMeta()) {
			text += " \"" + item.getItemMeta().getDisplayName() + "\"";
			if (item.getItemMeta().getLore() != null)
				for (String line : item.getItemMeta().getLore()) text += " | " + line;
		}
		return text.replaceAll("\u00a7.", "");
	}
}
