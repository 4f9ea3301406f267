// Stand-in for the Bukkit API (pre-1.13): the command handed to onCommand; the plugin reads nothing from it.
package org.bukkit.command;

public class Command {
}
