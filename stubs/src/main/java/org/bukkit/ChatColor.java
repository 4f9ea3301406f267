// Stand-in for the Bukkit API (pre-1.13): the colours and formats the plugin uses, with their § codes.
package org.bukkit;

public enum ChatColor {
	GOLD('6'), RED('c'), GREEN('a'), WHITE('f'), GRAY('7'), LIGHT_PURPLE('d'), ITALIC('o'), UNDERLINE('n');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
