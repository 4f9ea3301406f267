/*
 * Runs the NorraNix plugin end to end against an in-process Server and a loopback Telipass HTTP
 * server. Each test first starts Telipass in startPaymentApi(). run() then points the user.dir and
 * telipass.url system properties at a temporary folder and that server, writes config.xml, loads
 * the plugin through plugin.yml from the test class loader, and types console lines. Tests mark
 * codes as paid with telipass.accept before typing /norranix, and assert on the whole captured
 * output. stop() shuts Telipass down and restores user.dir, because system properties are shared
 * by the whole JVM.
 */
package norranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Server;
import standin.Telipass;

/** The plugin loaded by the stand-in server through its plugin.yml, in a folder of its own, paying through the payment API stand-in. */
public class ShopTest {
	/**
	 * Read once when the class loads, relative to the process's working directory; most tests
	 * derive variants with String.replace.
	 */
	private static final String SAMPLE = read("stubs/config.xml");
	/**
	 * Captured before run() overwrites the property, so stop() can restore it and
	 * startPaymentApi() can still find the properties file.
	 */
	private static final String USER_DIR = System.getProperty("user.dir");

	/**
	 * A fresh root per test that JUnit deletes afterwards; it becomes the server's working folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Telipass telipass;
	private Server server;
	private ByteArrayOutputStream output;

	/**
	 * Wraps checked exceptions so the method works in a static initializer; a missing file then
	 * fails class loading itself.
	 */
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
		// Telipass was created on port 0, so the URL carries whatever free port the system picked.
		System.setProperty("telipass.url", telipass.url());
		File file = new File(folder.getRoot(), "plugins/NorraNix/config.xml");
		// The folder is created even when config is null, so on a first start only the file is
		// missing.
		file.getParentFile().mkdirs();
		if (config != null) Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		// Each call replaces output and server, so a test that calls run twice asserts on the
		// second run's text alone.
		output = new ByteArrayOutputStream();
		// Autoflush with UTF-8 keeps accented French messages intact when read back with
		// toString("UTF-8").
		server = new Server(new PrintStream(output, true, "UTF-8"));
		// plugin.yml and the plugin classes must be on the test classpath.
		server.load(getClass().getClassLoader());
		return type(lines);
	}

	/** Types the lines on the started server's console, each with its tick; returns what the server printed since its start. */
	private String type(String... lines) throws Exception {
		// Each line gets its own tick, which joins the plugin's background threads and runs the
		// tasks queued for the main thread, so a code check finishes before the next line.
		for (String line : lines) {
			server.console(line);
			server.getScheduler().tick();
		}
		// Returns everything printed since run(), not only the new text, so tests use contains and
		// endsWith.
		return output.toString("UTF-8");
	}

	@Before
	public void startPaymentApi() throws Exception {
		Properties account = new Properties();
		try (FileInputStream in = new FileInputStream(USER_DIR + "/stubs/telipass.properties")) {
			account.load(in);
		}
		telipass = new Telipass(account, 0);
	}

	@After
	public void stop() {
		telipass.stop();
		System.setProperty("user.dir", USER_DIR);
	}

	@Test
	public void firstStartWritesTheTemplate() throws Exception {
		// With no config written, the plugin must create its template at the same path.
		run(null);
		File file = new File(folder.getRoot(), "plugins/NorraNix/config.xml");
		assertEquals("paycraft", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getNodeName());
		// The template must hold a price_point whose module_id and quantity_code are empty.
		assertTrue(read(file.getPath()).contains("<price_point module_id=\"\" quantity_code=\"\"></price_point>"));
	}

	@Test
	public void shopHoldsTheEntriesInConfigOrder() throws Exception {
		// Player.openInventory prints each non-empty slot, and describe joins the lore with " | "
		// and strips colour codes.
		String out = run(SAMPLE, "/shop");
		assertTrue(out.contains("Steve opens \"NorraNix Shop\"\n  0: DIAMOND x5 \"Diamonds\" | 1 code is required for this product. | Appelez le : | 08 99 12 34 56"
				+ " | Service 1,35 EUR / appel + prix appel. | Prix du code FRTEL01. 1,35 EUR x 1 | CODE VALABLE 24H. | Click then type /norranix <code(s)> in the chat.\n"
				+ "  1: GOLDEN_APPLE x2 \"Golden apples\" | 2 codes are required for this product. | Appelez le : | 08 97 65 43 21 |"));
		assertTrue(out.contains("\n  2: EMERALD x1 \"VIP\" | Access to the VIP area | 1 code is required for this product. | Appelez le : | 08 97 65 43 21"
				+ " | Service 2,99 EUR / appel + prix appel. | Prix du code FRTEL02. 2,99 EUR x 1 | CODE VALABLE 24H. |"));
		assertTrue(out.contains("\n  3: GOLD_INGOT x1 \"Legend\" | Indisponible | Click then"));
		assertTrue(out.contains("\n  4: DIAMOND_SWORD x1 \"Warrior kit\" | This kit contains the following items: | Sword x 1;   | Bread x 16;   | 1 code is required"
				+ " for this product. | Appelez le : | 08 99 12 34 56 | Service 1,35 EUR / appel + prix appel. | Prix du code FRTEL01. 1,35 EUR x 1 |"));
		assertFalse(out.contains("Nothing"));
		// An empty title in the config falls back to "Shop".
		assertTrue(run(SAMPLE.replace("NorraNix Shop", ""), "/shop").contains("Steve opens \"Shop\""));
	}

	@Test
	public void shopOpensForAPlayerOnly() throws Exception {
		// Without a slash the line is dispatched as the console, which the shop refuses; replacing
		// en-GB with fr-FR switches the language.
		assertTrue(run(SAMPLE, "shop").contains("[CONSOLE] You must be a player to perform this action."));
		String french = run(SAMPLE.replace("en-GB", "fr-FR"), "shop");
		assertTrue(french.contains("[CONSOLE] Vous devez être un joueur pour effectuer cette action."));
	}

	@Test
	public void clicksSelectAnEntryAndAreCancelled() throws Exception {
		// Clicking closes the inventory, so /shop is typed before every click; slot 20 is empty,
		// and the test checks that such a click is still cancelled.
		String out = run(SAMPLE, "/shop", "click 0", "/shop", "click 2", "/shop", "click 4", "/shop", "click 20");
		assertTrue(out.contains("[Steve] [NorraNix] Item selected: Diamonds\nSteve closes the inventory\nclick cancelled"));
		assertTrue(out.contains("[Steve] [NorraNix] Grade selected: VIP\nSteve closes the inventory\nclick cancelled"));
		assertTrue(out.contains("[Steve] [NorraNix] Kit selected: Warrior kit\nSteve closes the inventory\nclick cancelled"));
		assertTrue(out.endsWith("\nclick cancelled\n"));
		assertFalse(out.contains("not cancelled"));
	}

	@Test
	public void codesNeedASelection() throws Exception {
		// A bare /norranix prints the usage, and the click on empty slot 20 selects nothing, so
		// the code is refused.
		String out = run(SAMPLE, "/norranix", "/shop", "click 20", "/norranix AB12");
		assertTrue(out.contains("[Steve] [NorraNix] Usage: /norranix <code1> <code2> <code3>... "));
		assertTrue(out.endsWith("[Steve] [NorraNix] Please select an item, a grade or a kit.\n"));
	}

	@Test
	public void unpaidCodesGiveNothing() throws Exception {
		String out = run(SAMPLE, "/shop", "click 0", "/norranix AB12");
		assertTrue(out.contains("[Steve] [NorraNix] Please wait...\n"));
		assertTrue(out.endsWith("[Steve] [Norranix] Incorrect access code(s)\n"));
		assertFalse(out.contains("receives"));
	}

	@Test
	public void paidCodesDeliverTheSelection() throws Exception {
		// Telipass.check removes the codes it validates, so each accepted code pays only once; C1
		// and C2 together pay for the golden apples, which need two codes.
		telipass.accept("1001", "FRTEL01", "A1");
		telipass.accept("1001", "FRTEL01", "A2");
		telipass.accept("1001", "FRTEL02", "G1");
		telipass.accept("1001", "FRTEL01", "K1");
		telipass.accept("1001", "FRTEL02", "C1");
		telipass.accept("1001", "FRTEL02", "C2");
		run(SAMPLE, "/shop", "click 0");
		// Called without a tick, so the check is still running on its own thread.
		server.console("/norranix A1");
		// type() with no lines only reads the output; the "Please wait" line must already be last.
		assertTrue(type().endsWith("[Steve] [NorraNix] Please wait...\n")); // the answer is awaited off the main thread
		// This tick joins the check's thread and runs the delivery it queued for the main thread.
		server.getScheduler().tick();
		// A2 is sent after the diamonds were delivered, so the plugin asks for a new selection.
		String out = type("/norranix A2", "/shop", "click 2", "/norranix G1", "/shop", "click 4", "/norranix K1", "/shop", "click 1", "/norranix C1 C2");
		assertTrue(out.contains("[Steve] [NorraNix] Payment validated! You will receive your item.\nSteve receives DIAMOND x5 \"Diamonds\"\n"
				+ "Steve runs: norranix A2\n[Steve] [NorraNix] Please select an item, a grade or a kit.\n"));
		assertTrue(out.contains("[Steve] [NorraNix] Payment validated! You will receive your grade.\nCONSOLE runs: rank set Steve VIP\n"));
		assertTrue(out.contains("[Steve] [NorraNix] Payment validated! You will receive your kit.\n"
				+ "Steve receives DIAMOND_SWORD x1 \"Sword\"\nSteve receives BREAD x16 \"Bread\"\n"));
		assertTrue(out.endsWith("Steve receives GOLDEN_APPLE x2 \"Golden apples\"\n"));
	}

	@Test
	public void eachPlayerPaysForHisOwnSelection() throws Exception {
		telipass.accept("1001", "FRTEL01", "A1");
		telipass.accept("1001", "FRTEL02", "G1");
		run(SAMPLE);
		// The grade command must use the player's name, Alex, not this display name.
		server.getPlayer("Alex").setDisplayName("Sir Alex");
		// Both players select before either pays, so each selection must be kept per player.
		String out = type("/shop", "click 0", "Alex: /shop", "Alex: click 2", "/norranix A1", "Alex: /norranix G1");
		assertTrue(out.contains("[Steve] [NorraNix] Payment validated! You will receive your item.\nSteve receives DIAMOND x5 \"Diamonds\"\n"));
		assertTrue(out.contains("[Alex] [NorraNix] Payment validated! You will receive your grade.\nCONSOLE runs: rank set Alex VIP\n"));
	}

	@Test
	public void aWrongTelikeyGivesNothing() throws Exception {
		telipass.accept("1001", "FRTEL01", "A1");
		// check computes the sign from the account's telikey, so a different telikey in the config
		// yields an unsigned request, error code 2, and the generic error message.
		String out = run(SAMPLE.replace("<telikey>demo-telikey", "<telikey>other"), "/shop", "click 0", "/norranix A1");
		assertTrue(out.endsWith("[Steve] [NorraNix] Error occurred. Check your code or contact the administrator.\n"));
		assertFalse(out.contains("receives"));
	}

	@Test
	public void paymentSpeaksFrench() throws Exception {
		telipass.accept("1001", "FRTEL01", "A1");
		String out = run(SAMPLE.replace("en-GB", "fr-FR"), "/shop", "click 0", "/norranix A1");
		assertTrue(out.contains("[Steve] [NorraNix] Item sélectionné : Diamonds\n"));
		assertTrue(out.contains("[Steve] [NorraNix] Veuillez patienter...\n[Steve] [NorraNix] Paiement validé ! Vous allez recevoir votre item.\n"));
	}
}
