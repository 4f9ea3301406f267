package norranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Server;

/** The plugin loaded by the stand-in server through its plugin.yml, in a folder of its own. */
public class ShopTest {
	private static final String SAMPLE = read("stubs/config.xml");
	private static final String USER_DIR = System.getProperty("user.dir");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the server with this config.xml (none when null), enables the plugin, types the lines; returns what it printed. */
	private String run(String config, String... lines) throws Exception {
		System.setProperty("user.dir", folder.getRoot().getPath());
		File file = new File(folder.getRoot(), "plugins/NorraNix/config.xml");
		file.getParentFile().mkdirs();
		if (config != null) Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Server server = new Server(new PrintStream(output, true, "UTF-8"));
		server.load(getClass().getClassLoader());
		for (String line : lines) server.console(line);
		return output.toString("UTF-8");
	}

	@After
	public void restoreUserDir() {
		System.setProperty("user.dir", USER_DIR);
	}

	@Test
	public void firstStartWritesTheTemplate() throws Exception {
		run(null);
		File file = new File(folder.getRoot(), "plugins/NorraNix/config.xml");
		assertEquals("paycraft", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getNodeName());
		assertTrue(read(file.getPath()).contains("<price_point module_id=\"\" quantity_code=\"\"></price_point>"));
	}

	@Test
	public void shopHoldsTheEntriesInConfigOrder() throws Exception {
		String out = run(SAMPLE, "/shop");
		assertTrue(out.contains("Steve opens \"NorraNix Shop\"\n  0: DIAMOND x5 \"Diamonds\" | 1 code is required for this product. |"));
		assertTrue(out.contains("| Click then type /norranix <code(s)> in the chat.\n  1: GOLDEN_APPLE x2 \"Golden apples\" | 2 codes are required for this product. |"));
		assertTrue(out.contains("\n  2: EMERALD x1 \"VIP\" | Access to the VIP area | 1 code is required for this product. |"));
		assertTrue(out.contains("\n  4: DIAMOND_SWORD x1 \"Warrior kit\" | This kit contains the following items: | Sword x 1;   | Bread x 16;   | 1 code is required"));
		assertFalse(out.contains("Nothing"));
		assertTrue(run(SAMPLE.replace("NorraNix Shop", ""), "/shop").contains("Steve opens \"Shop\""));
	}

	@Test
	public void shopOpensForAPlayerOnly() throws Exception {
		assertTrue(run(SAMPLE, "shop").contains("[CONSOLE] You must be a player to perform this action."));
		String french = run(SAMPLE.replace("en-GB", "fr-FR"), "shop");
		assertTrue(french.contains("[CONSOLE] Vous devez être un joueur pour effectuer cette action."));
	}

	@Test
	public void clicksSelectAnEntryAndAreCancelled() throws Exception {
		String out = run(SAMPLE, "/shop", "click 0", "/shop", "click 2", "/shop", "click 4", "/shop", "click 20");
		assertTrue(out.contains("[Steve] [NorraNix] Item selected: Diamonds\nSteve closes the inventory\nclick cancelled"));
		assertTrue(out.contains("[Steve] [NorraNix] Grade selected: VIP\nSteve closes the inventory\nclick cancelled"));
		assertTrue(out.contains("[Steve] [NorraNix] Kit selected: Warrior kit\nSteve closes the inventory\nclick cancelled"));
		assertTrue(out.endsWith("\nclick cancelled\n"));
		assertFalse(out.contains("not cancelled"));
	}

	@Test
	public void codesNeedASelection() throws Exception {
		String out = run(SAMPLE, "/norranix", "/shop", "click 20", "/norranix AB12");
		assertTrue(out.contains("[Steve] [NorraNix] Usage: /norranix <code1> <code2> <code3>... "));
		assertTrue(out.endsWith("[Steve] [NorraNix] Please select an item, a grade or a kit.\n"));
	}
}
