// Stand-in Minecraft server, not a game server: it does the host's part for the plugins and no more. Started in a
// folder, it loads each jar of plugins/ by its plugin.yml, enables it, then reads its console line by line:
// "/NAME ARGS" is typed by the online player Steve, "NAME ARGS" comes from the console, "click N" is that player's
// click on slot N of the inventory he has open; "PLAYER: " before a line plays another player, who joins then.
// It prints what the players see. After each line it ticks: the plugins' tasks run before the next line is read.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PrintStream out;
	private final PluginManager pluginManager;
	private final CommandSender console;
	private final Player player;
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
	private final BukkitScheduler scheduler = new BukkitScheduler();

	public Server(PrintStream out) {
		this.out = out;
		pluginManager = new PluginManager(out);
		console = new CommandSender("CONSOLE", out);
		player = getPlayer("Steve");
		Bukkit.setServer(this);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/** The online player of that name; he joins when he is first named. */
	public Player getPlayer(String name) {
		if (!players.containsKey(name)) players.put(name, new Player(name, out));
		return players.get(name);
	}

	/** Loads the plugin whose plugin.yml the loader holds, registers its commands and enables it. */
	public JavaPlugin load(ClassLoader loader) throws Exception {
		Map<String, Object> yml;
		try (InputStream in = loader.getResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		Map<?, ?> declared = (Map<?, ?>) yml.get("commands");
		if (declared != null)
			for (Object name : declared.keySet()) commands.put(name.toString().toLowerCase(), plugin);
		out.println("Enabling " + yml.get("name") + " " + yml.get("version"));
		try {
			plugin.onEnable();
		} catch (Throwable e) {
			out.println("Error occurred while enabling " + yml.get("name") + ": " + e);
		}
		return plugin;
	}

	public void console(String line) {
		Player player = this.player;
		if (line.matches("\\w+: .*")) {
			player = getPlayer(line.substring(0, line.indexOf(':')));
			line = line.substring(line.indexOf(':') + 2);
		}
		String[] words = line.trim().split(" +");
		if (words[0].equals("click") && words.length == 2) {
			Inventory open = player.getOpenInventory();
			if (open == null) {
				out.println(player.getName() + " has no inventory open");
				return;
			}
			InventoryClickEvent event = new InventoryClickEvent(open, player, open.getItem(Integer.parseInt(words[1])));
			pluginManager.callEvent(event);
			out.println("click " + (event.isCancelled() ? "cancelled" : "not cancelled"));
		} else if (line.startsWith("/"))
			dispatchCommand(player, line.substring(1));
		else
			dispatchCommand(console, line);
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		out.println(sender.getName() + " runs: " + commandLine);
		String[] words = commandLine.trim().split(" +");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null) {
			sender.sendMessage("Unknown command");
			return false;
		}
		return plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(System.out);
		File plugins = new File(System.getProperty("user.dir"), "plugins");
		plugins.mkdirs();
		for (File jar : plugins.listFiles())
			if (jar.getName().endsWith(".jar"))
				server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
		System.out.println("Ready: type /shop, click N, /norranix CODES, or a console command");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (!line.trim().isEmpty()) {
				server.console(line);
				server.getScheduler().tick();
			}
	}
}
