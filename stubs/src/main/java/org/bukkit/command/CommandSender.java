// Stand-in for the Bukkit API (pre-1.13): who runs a command; its messages go to the stand-in server's output.
package org.bukkit.command;

import java.io.PrintStream;

public class CommandSender {
	protected final String name;
	protected final PrintStream out;

	public CommandSender(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
	}
}
