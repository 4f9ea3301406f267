/*
 * Runs a Bukkit plugin that sells items, grades and kits in exchange for audiotel access codes. On
 * enable it writes a template config.xml if none exists and parses it. For each price point it
 * queries the payment service and turns the reply into lore, then fills one shared 54-slot shop
 * inventory. Clicking an entry re-reads the config and records, per player name, what was chosen
 * together with its module and price point. /norranix then signs the codes with MD5 and calls the
 * payment endpoint off the main thread; back on the main thread it checks the reply's signature
 * and delivers the selection, so a click must come before any code is submitted.
 */
package norranix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serves both as the plugin's main class and as its own event listener, registered in onEnable;
 * all state lives in the fields below and is shared by every player on the server.
 */
public class main extends JavaPlugin implements Listener{
	
	/**
	 * Shop inventory opened by /shop; it is created only while the configuration section is read,
	 * so it stays null until shop_name has been parsed.
	 */
	public Inventory inv;
	
	public String module_id;
	/**
	 * Secret appended last both when signing a request and when checking the reply's signature.
	 */
	public String telikey;
	/**
	 * Sent as api_key in the payment request and placed first in the request signature.
	 */
	public String api_key;
	public String name_shop;
	/**
	 * Display language: exactly fr-FR selects the French texts and any other value the English
	 * ones; it is read with lang.equals, so the config must set it before any player text is
	 * built.
	 */
	public String lang;
	/**
	 * Display name of the last item or kit chosen by any player; one field for the whole server,
	 * not a per-player value.
	 */
	public String name_i_select;
	/**
	 * Player name mapped to the module id of the chosen entry, taken from an attribute of its
	 * price_point.
	 */
	public HashMap<String, String> module_i_select = new HashMap<String, String>();
	/**
	 * Player name mapped to the price point of the chosen entry (the price_point text), sent as
	 * point_id.
	 */
	public HashMap<String, String> palier_i_select = new HashMap<String, String>();
	/**
	 * Player name mapped to the clicked shop stack; delivery reuses its type, amount and display
	 * name.
	 */
	public HashMap<String, ItemStack> item_select = new HashMap<String, ItemStack>();
	public String name_g_select;
	/**
	 * Player name mapped to the chosen grade's console command, still containing %player%.
	 */
	public HashMap<String, String> cmd_g_select = new HashMap<String, String>();
	/**
	 * Player name mapped to the kind of selection: item, grade or kit. An absent or empty value
	 * makes /norranix refuse the codes.
	 */
	public HashMap<String, String> Type = new HashMap<String, String>();
	/**
	 * Player name mapped to the real stacks of the chosen kit, rebuilt from the config on each
	 * click that reaches the kits section.
	 */
	HashMap<String, ArrayList<ItemStack>> items_kit = new HashMap<String, ArrayList<ItemStack>>();
	/**
	 * Server address read from the ip element and sent as ip_address.
	 */
	public String ip;
	/**
	 * Base address of the payment service; the telipass.url system property, when set, replaces
	 * the built-in default for every request below.
	 */
	public String telipass_url = System.getProperty("telipass.url", "https://telipass.com");

	/**
	 * Registers the listener, makes sure config.xml exists, then builds the shop in one pass over
	 * the root's element children. Each price point triggers a blocking HTTP fetch here, so
	 * enabling takes as long as all those requests together. Parser and I/O errors of the config
	 * are caught at the end and leave the shop as built so far.
	 */
	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);
		
		// The path is built from the working directory, so the server must run from the folder
		// that holds plugins for this file to be found.
		File file_xml = new File(System.getProperty("user.dir") + "/plugins/NorraNix/config.xml");
		if(!file_xml.exists()) {
			// Template with empty fields and French guidance comments; it is written only when no
			// config exists, so an existing file is left as it is.
			String xmlInput = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n" + 
					"<paycraft>\n" + 
					"	<configuration>\n" + 
					"		<api_key></api_key> <!-- Clé d'accès API de votre compte Télipass -->\n" + 
					"		<telikey></telikey> <!-- Clé de sécurité de votre compte Télipass -->\n" + 
					"		<ip></ip> <!-- l'ip de votre serveur -->\n" + 
					"		<shop_name></shop_name> <!-- Nom de votre boutique -->\n" + 
					"		<language></language> <!-- Langue d'affichage (ex: fr-FR ou en-GB) -->\n" + 
					"		<version>1.1</version> <!-- version du fichier xml, ne pas modifier -->\n" + 
					"	</configuration>\n" + 
					"	<items>\n" + 
					"		<item>\n" + 
					"			<id></id> <!-- ID de l'item à\u00a0 vendre -->\n" + 
					"			<quantity></quantity> <!-- Quantité de l'item à\u00a0 vendre -->\n" + 
					"			<price_point module_id=\"\" quantity_code=\"\"></price_point>\n" + 
					"			<!-- Contient le palier audiotel du module Télipass (ex: FRTEL01).\n" + 
					"			L'attribut module_id contient l'identifiant du module Télipass.\n" + 
					"			L'attribut quantity_code correspond à la quantité de codes enregistrée dans le module Télipass. -->\n" + 
					"			<display_name></display_name> <!-- Nom de l'item personnalisé -->\n" + 
					"		</item>\n" + 
					"	</items>\n" + 
					"	<grades>\n" + 
					"		<grade>\n" + 
					"			<id></id> <!-- ID de l'item d'affichage (uniquement pour afficher l'icone). -->\n" + 
					"			<display_name></display_name> <!-- Nom du grade personnalisé -->\n" + 
					"			<command></command> <!-- Commande exécutée pour la livraison. %player% sera remplacé par le nom du joueur. NE PAS METTRE DE SLASH. -->\n" + 
					"			<price_point module_id=\"\" quantity_code=\"\"></price_point>\n" + 
					"			<!-- Contient le palier audiotel du module Télipass (ex: FRTEL01).\n" + 
					"			L'attribut module_id contient l'identifiant du module Télipass.\n" + 
					"			L'attribut quantity_code correspond à\u00a0 la quantité de codes enregistrée dans le module Télipass. -->\n" + 
					"			<description></description> <!-- Description personnalisée du grade -->\n" + 
					"		</grade>\n" + 
					"	</grades>\n" + 
					"	<kits>\n" + 
					"		<kit>\n" + 
					"			<id></id> <!-- ID de l'item d'affichage (uniquement pour afficher l'icone). -->\n" + 
					"			<display_name></display_name> <!-- Nom du grade personnalisé -->\n" + 
					"			<price_point module_id=\"\" quantity_code=\"\"></price_point>\n" + 
					"			<!-- Contient le palier audiotel du module Télipass (ex: FRTEL01).\n" + 
					"			L'attribut module_id contient l'identifiant du module Télipass.\n" + 
					"			L'attribut quantity_code correspond à la quantité de codes enregistrée dans le module Télipass. -->\n" + 
					"			<items>\n" + 
					"				<item>\n" + 
					"					<id></id><!-- ID de l'item -->\n" + 
					"					<display_name></display_name><!-- Nom d'affichage de l'item -->\n" + 
					"					<quantity></quantity><!-- quantité de l'item -->\n" + 
					"				</item\n" + 
					">" + 
					"			</items>\n" + 
					"		</kit>\n" + 
					"	</kits>\n" + 
					"</paycraft>\n" + 
					"";
			
			// mkdir creates only the last directory of the path, so the plugins folder itself must
			// already exist.
			File f = new File(System.getProperty("user.dir")+"/plugins/NorraNix");
			f.mkdir();
			// A write failure is swallowed; the parse below then throws on the missing file, is
			// caught, and no shop inventory is built.
			try {

			FileWriter fw = new FileWriter(System.getProperty("user.dir") + "/plugins/NorraNix/config.xml");
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter fichierSortie = new PrintWriter(bw);
			fichierSortie.println(xmlInput);
			fichierSortie.close();
			                        }
			catch (Exception e){
			                }
		}
			
				// Config parse: root children are dispatched by element name in file order. The
				// configuration section must come before items, grades and kits, because it
				// creates inv; entries read before that are dropped by the catch around each
				// addItem.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(new File(System.getProperty("user.dir") + "/plugins/NorraNix/config.xml"));
					Element racine = document.getDocumentElement();
					
					NodeList racineNoeuds = racine.getChildNodes();
					int nbRacineNoeuds = racineNoeuds.getLength();
					
					for (int i = 0; i<nbRacineNoeuds; i++) {
						if(racineNoeuds.item(i).getNodeType() == Node.ELEMENT_NODE) {
							Node chuildRacine = racineNoeuds.item(i);
							
							// Reads the connection and display settings; children with other names
							// are ignored.
							if(chuildRacine.getNodeName() == "configuration") {
								int nbConfig = chuildRacine.getChildNodes().getLength();
								
								for(int j = 0; j < nbConfig; j++) {
									if(chuildRacine.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
										Node noeud1 = chuildRacine.getChildNodes().item(j);
										if(noeud1.getNodeName() == "api_key") {
											this.api_key = noeud1.getTextContent();
										}
										else if(noeud1.getNodeName() == "telikey") {
											this.telikey = noeud1.getTextContent();
										}
										else if(noeud1.getNodeName() == "shop_name") {
											if(noeud1.getTextContent() == "") 
												this.name_shop = "Shop";
											else
												this.name_shop = noeud1.getTextContent();
											
											// Six rows of nine slots; the title set here is what
											// onInventoryClick compares to recognise clicks in
											// this shop.
											inv = Bukkit.createInventory(null, 54, name_shop);
										}
										else if(noeud1.getNodeName() == "language") {
											this.lang = noeud1.getTextContent();
										}
										else if(noeud1.getNodeName() == "ip") {
											this.ip = noeud1.getTextContent();
										}

									}
								}
							}	
							// Each child element becomes one shop stack: id and quantity must be
							// integers, display_name names the stack and price_point drives the
							// lore.
							if(chuildRacine.getNodeName() == "items") {
								int nbitem =  chuildRacine.getChildNodes().getLength();
								for(int j = 0 ; j < nbitem ; j++) {	
									// Defaults are reset for every child node, text nodes
									// included; those are skipped by the element check below.
									int id = 0;
									int quantity = 0;
									String display_name = "";
									List<String> desc = new ArrayList<String>();
								
									if(chuildRacine.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
										Node item = chuildRacine.getChildNodes().item(j);	
										int nbnoeud1 = item.getChildNodes().getLength();
										for(int k = 0; k < nbnoeud1; k++) {
											if(item.getChildNodes().item(k).getNodeType() == Node.ELEMENT_NODE) 
												{
													Node chuildItem = item.getChildNodes().item(k);
													if(chuildItem.getNodeName() == "id")
													{
														// Numeric material id, looked up with
														// Material.getMaterial(int) when the stack is made.
														id = Integer.parseInt(chuildItem.getTextContent());
													}
													else if(chuildItem.getNodeName() == "quantity") {
														 quantity = Integer.parseInt(chuildItem.getTextContent());
													}
													else if(chuildItem.getNodeName() == "display_name") {
														display_name = chuildItem.getTextContent();
													}

													else if(chuildItem.getNodeName() == "price_point")
													{
														//get description
														String result = "";
														// Lines of the reply are concatenated without
														// separators; any failure in the try leaves result
														// empty or partial, including a price_point that
														// lacks module_id.
														String line = "";
														try {
															// The query is built from the module_id attribute,
															// the element text as point_id and the configured
															// language.
															URL url = new URL(telipass_url + "/apps/webapi/http/audiotel/javascript/?module_id="+chuildItem.getAttributes().getNamedItem("module_id").getTextContent()+"&point_id="+chuildItem.getTextContent()+"&lang="+lang);
													        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
													        while ((line = br.readLine()) != null) {
													            result += line;
													        }
													        br.close();
														}
														catch (Exception ex){}
											         //Parse description
														if(result.contains("Erreur") || result.contains("Error"))
														{
															// A reply containing Erreur or Error yields one red
															// unavailable line instead of the parsed text; an
															// empty result passes this test and goes on to the
															// parser.
															desc.add(ChatColor.RED + "Indisponible");
														}
														else {
															// Strips every tag, re-encodes with the platform
															// charset and decodes as UTF-8 (no change when the
															// platform charset is UTF-8), then removes every
															// backslash.
															String txt =  result.replaceAll("<[^>]*>", "");
													         String txt2 =  new String(txt.getBytes(), Charset.forName("UTF-8"));
													         txt2 =txt2.replaceAll("\\\\","");
													         
													         // The code-count line: quantity_code 1 gives the
													         // singular sentence, any other integer the plural
													         // with the number as written in the config; a value
													         // that is not an integer throws.
													         if(Integer.parseInt(chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent()) == 1) {
																if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + "1 code d'accès est requis pour obtenir ce produit.");
																else desc.add(ChatColor.GREEN + "1 code is required for this product.");
															}
															else {
																if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent() + " codes d'accès sont requis pour obtenir ce produit.");
																else desc.add(ChatColor.GREEN + chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent() + " codes are required for this product.");
															}
															
													         
													         // Walks the text once as a small state machine: lvl
													         // is the section being read (0 heading, 1 tel, 2
													         // fact1, 3 fact2, 4 fact3, 5 fact4, 6 done) and
													         // verif_caract counts characters skipped at the
													         // start of a section. Each block is a plain if, so
													         // the character that ends one section is also
													         // handled by the next one.
													         int lvl = 0;
													         String tel = "";
													         String fact1 ="";
													         String fact2 ="";
													         String fact3 ="";
													         String fact4 ="";
													         int verif_caract = 0;
																													         
													         for(int y=0; y<txt2.length(); y++) {
													        	char c = txt2.charAt(y);
													        	
													        	// lvl 0: the first colon ends the heading;
													        	// everything up to and including it, with slashes
													        	// removed, becomes one green line.
													        	if(txt2.substring(y, y+1).equals(":") && lvl == 0)
													        	{
													        		desc.add(ChatColor.GREEN + txt2.substring(0, y+1).replaceAll("/",""));
													        		lvl++;
													        	}
													        	
													        	// lvl 1: digits and spaces go into tel after the
													        	// first such character is skipped, and the first
													        	// letter closes tel as a red italic line. Example:
													        	// the characters " 08 99" followed by a letter give
													        	// tel "08 99". Other characters, the colon included,
													        	// are ignored.
													        	if(lvl == 1)
													        	{
														        	if(Character.isDigit(c) || Character.isSpace(c))
														            {
														                if(verif_caract != 1)
														                	verif_caract++;
														                else
														                	tel += c;
														            }
														            else if (Character.isLetter(c)) {
														            	lvl++;
														            	
														            	desc.add(ChatColor.ITALIC + "" + ChatColor.RED+tel);
														            	verif_caract = 0;
														            }
													        	}
													        	
													        	// lvl 2 starts on that same letter and gathers fact1
													        	// up to and including the first period, then emits
													        	// it as one green line.
													        	if(lvl == 2)
													        	{
													        		fact1 += c;
													        		if(txt2.substring(y, y+1).equals(".")) {
													        			desc.add(ChatColor.GREEN+fact1);
													        			lvl++;
													        		}
													        	}
													        	
													        	// lvl 3 starts on the period that closed fact1; that
													        	// period and the next character are skipped, the
													        	// rest goes into fact2 until the following character
													        	// is a period. The check reads index y+1, so the
													        	// text must continue past this character.
													        	if(lvl == 3)
													        	{
													        		if(verif_caract != 2)
													        			verif_caract++;
													        		else 
													        			fact2 += c;

													        		if(txt2.substring(y+1, y+2).equals(".")) {
													        			lvl++;
													        			verif_caract = 0;
													        		}
													        	}
													        	
													        	// lvl 4 starts on fact2's last character; that
													        	// character, the period and one more are skipped,
													        	// then fact3 is gathered up to its own period. The
													        	// line emitted joins fact2, a period, fact3
													        	// underlined with its periods removed, and x
													        	// followed by quantity_code.
													        	if(lvl == 4)
													        	{
													        		
													        		if(verif_caract != 3)
													        			verif_caract++;
													        		else {
													        			fact3 += c;
														        		if(txt2.substring(y, y+1).equals(".")) {
														        			desc.add(ChatColor.GREEN + fact2 + ". " + ChatColor.UNDERLINE + fact3.replace(".", "")+" x "+chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent());
														        			lvl++;
														        			verif_caract = 0;
														        		}
													        		}

													        		
													        	}
													        	
													        	// lvl 5 starts on fact3's closing period; it and one
													        	// more character are skipped, then characters go
													        	// into fact4 up to and including a >. The line is
													        	// uppercased after the literal suffix shown is
													        	// replaced by a period.
													        	if(lvl == 5)
													        	{
													        		
													        		if(verif_caract != 2)
													        			verif_caract += 1;
													        		else {
													        			fact4 += c;
										
													        		}														        			
													        		if(txt2.substring(y, y+1).equals(">"))
													        		{
													        			desc.add(ChatColor.ITALIC + "" + ChatColor.RED+fact4.replace("');//]]>", ".").toUpperCase());
													        			lvl++;
													        			verif_caract = 0;
													        		}
													        	}
													         }
														}
													}
													
												}
											}
										// Every entry ends with the instruction line; any
										// exception while adding the stack skips just this entry.
										try {

											if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + "Cliquez ici puis tapez /norranix <code(s)> dans le chat.");
											else desc.add(ChatColor.GREEN + "Click then type /norranix <code(s)> in the chat.");
										// quantity sets the stack size shown in the shop, which is
										// also the amount delivered, because delivery copies this
										// stack's amount.
										inv.addItem(makeItem(Material.getMaterial(id),quantity,display_name,desc));
										}
										catch(Exception e) {}
										}
									}
								
							}
							// Grades are built like items, but with amount 1, the description at
							// the top of the lore and the reply fetched through get().
							if(chuildRacine.getNodeName() == "grades") {
								int nbConfig = chuildRacine.getChildNodes().getLength();
								
								for(int j = 0; j < nbConfig; j++) {
									if(chuildRacine.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
										Node noeud1 = chuildRacine.getChildNodes().item(j);
										int nbnoeud1 = noeud1.getChildNodes().getLength();
										int id = 0;
										String display_name = "";
										String command = "";
										String description = "";
										List<String> desc = new ArrayList<String>();
										for(int k = 0 ; k < nbnoeud1; k++) {
											if(noeud1.getChildNodes().item(k).getNodeType() == Node.ELEMENT_NODE)
											{
												Node noeud2 = noeud1.getChildNodes().item(k);
												if(noeud2.getNodeName() == "id")
												{
													id = Integer.parseInt(noeud2.getTextContent());
												}
												
												else if(noeud2.getNodeName() == "display_name") {
													display_name = noeud2.getTextContent();
												}
												
												else if(noeud2.getNodeName() == "description") {
													// A non-empty description is inserted at index 0, so
													// it tops the lore whether it comes before or after
													// price_point in the file.
													if(noeud2.getTextContent() != "")
													desc.add(0,ChatColor.LIGHT_PURPLE + noeud2.getTextContent());
												}
												
												else if(noeud2.getNodeName() == "price_point") {
													// get returns an empty string on failure, which
													// passes the error check below and goes to the
													// parser.
													String result = get(telipass_url + "/apps/webapi/http/audiotel/javascript/?module_id="+noeud2.getAttributes().getNamedItem("module_id").getTextContent()+"&point_id="+noeud2.getTextContent()+"&lang="+lang);
													
													if(result.contains("Erreur") || result.contains("Error"))
													{
														desc.add(ChatColor.RED + "Indisponible");
													}
													else {
														// Same tag stripping and character walk as in the
														// items section, with noeud2's quantity_code in the
														// lines.
														String txt =  result.replaceAll("<[^>]*>", "");
												         String txt2 =  new String(txt.getBytes(), Charset.forName("UTF-8"));
												         txt2 =txt2.replaceAll("\\\\","");
												         int lvl = 0;
												         String tel = "";
												         String fact1 ="";
												         String fact2 ="";
												         String fact3 ="";
												         String fact4 ="";
												         int verif_caract = 0;	
												         
												         if(Integer.parseInt(noeud2.getAttributes().getNamedItem("quantity_code").getTextContent()) == 1) {
																if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + "1 code d'accès est requis pour obtenir ce produit.");
																else desc.add(ChatColor.GREEN + "1 code is required for this product.");
															}
															else {
																if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + noeud2.getAttributes().getNamedItem("quantity_code").getTextContent() + " codes d'accès sont requis pour obtenir ce produit.");
																else desc.add(ChatColor.GREEN + noeud2.getAttributes().getNamedItem("quantity_code").getTextContent() + " codes are required for this product.");
															}
												         
												         for(int y=0; y<txt2.length(); y++) {
													        	char c = txt2.charAt(y);
													        	
													        	if(txt2.substring(y, y+1).equals(":") && lvl == 0)
													        	{
													        		desc.add(ChatColor.GREEN + txt2.substring(0, y+1).replaceAll("/",""));
													        		lvl++;
													        	}
													        	
													        	if(lvl == 1)
													        	{
														        	if(Character.isDigit(c) || Character.isSpace(c))
														            {
														                if(verif_caract != 1)
														                	verif_caract++;
														                else
														                	tel += c;
														            }
														            else if (Character.isLetter(c)) {
														            	lvl++;
														            	
														            	desc.add(ChatColor.ITALIC + "" + ChatColor.RED+tel);
														            	verif_caract = 0;
														            }
													        	}
													        	
													        	if(lvl == 2)
													        	{
													        		fact1 += c;
													        		if(txt2.substring(y, y+1).equals(".")) {
													        			desc.add(ChatColor.GREEN+fact1);
													        			lvl++;
													        		}
													        	}
													        	
													        	if(lvl == 3)
													        	{
													        		if(verif_caract != 2)
													        			verif_caract++;
													        		else 
													        			fact2 += c;

													        		if(txt2.substring(y+1, y+2).equals(".")) {
													        			lvl++;
													        			verif_caract = 0;
													        		}
													        	}
													        	
													        	if(lvl == 4)
													        	{
													        		
													        		if(verif_caract != 3)
													        			verif_caract++;
													        		else {
													        			fact3 += c;
														        		if(txt2.substring(y, y+1).equals(".")) {
														        			desc.add(ChatColor.GREEN + fact2 + ". " + ChatColor.UNDERLINE + fact3.replace(".", "")+" x "+noeud2.getAttributes().getNamedItem("quantity_code").getTextContent());
														        			lvl++;
														        			verif_caract = 0;
														        		}
													        		}

													        		
													        	}
													        	
													        	if(lvl == 5)
													        	{
													        		
													        		if(verif_caract != 2)
													        			verif_caract += 1;
													        		else {
													        			fact4 += c;
										
													        		}														        			
													        		if(txt2.substring(y, y+1).equals(">"))
													        		{
													        			desc.add(ChatColor.ITALIC + "" + ChatColor.RED+fact4.replace("');//]]>", ".").toUpperCase());
													        			lvl++;
													        			verif_caract = 0;
													        		}
													        	}
													         }
													}
												}
											}				
										}
										try {
											if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + "Cliquez ici puis tapez /norranix <code(s)> dans le chat.");
											else desc.add(ChatColor.GREEN + "Click then type /norranix <code(s)> in the chat.");
										
										// Amount 1: the stack is only an icon, since a grade is
										// delivered by running its command.
										inv.addItem(makeItem(Material.getMaterial(id), 1, display_name, desc));	
										}
										catch(Exception e) {}
										
									}
								}
							}
							
							
							// Kits show an icon of the id material with a lore listing their
							// contents; the stacks actually given are built only when the kit is
							// clicked.
							if(chuildRacine.getNodeName() == "kits") {
								int nbkits = chuildRacine.getChildNodes().getLength();
								
								for(int j = 0 ; j < nbkits; j++) {
									if(chuildRacine.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
										int id = 0;
										String display_name = "";
										Node kitsChuild = chuildRacine.getChildNodes().item(j);
										int nbnoeud1 = kitsChuild.getChildNodes().getLength();
										
										List<String> desc = new ArrayList<String>();
									
										for(int k = 0; k < nbnoeud1; k++) {
											if(kitsChuild.getChildNodes().item(k).getNodeType() == Node.ELEMENT_NODE) 
												{
													Node chuildItem = kitsChuild.getChildNodes().item(k);
													if(chuildItem.getNodeName() == "id")
													{
														id = Integer.parseInt(chuildItem.getTextContent());
													}
													
													else if(chuildItem.getNodeName() == "display_name") {
														display_name = chuildItem.getTextContent();
													}

													else if(chuildItem.getNodeName() == "price_point")
													{
														//get description
														String result = "";
														String line = "";
														try {
															// Same description fetch as for items, with the same
															// query fields.
															URL url = new URL(telipass_url + "/apps/webapi/http/audiotel/javascript/?module_id="+chuildItem.getAttributes().getNamedItem("module_id").getTextContent()+"&point_id="+chuildItem.getTextContent()+"&lang="+lang);
													        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
													        while ((line = br.readLine()) != null) {
													            result += line;
													        }
													        br.close();
														}
														catch (Exception ex){}
											         //Parse description
														if(result.contains("Erreur") || result.contains("Error"))
														{
															desc.add(ChatColor.RED + "Indisponible");
														}
														else {
															// Same stripping, code-count line and character walk
															// as in the items section.
															String txt =  result.replaceAll("<[^>]*>", "");
													         String txt2 =  new String(txt.getBytes(), Charset.forName("UTF-8"));
													         txt2 =txt2.replaceAll("\\\\","");
															
													         if(Integer.parseInt(chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent()) == 1) {
																if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + "1 code d'accès est requis pour obtenir ce produit.");
																else desc.add(ChatColor.GREEN + "1 code is required for this product.");
															}
															else {
																if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent() + " codes d'accès sont requis pour obtenir ce produit.");
																else desc.add(ChatColor.GREEN + chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent() + " codes are required for this product.");
															}
													         
													         int lvl = 0;
													         String tel = "";
													         String fact1 ="";
													         String fact2 ="";
													         String fact3 ="";
													         String fact4 ="";
													         int verif_caract = 0;
																													         
													         for(int y=0; y<txt2.length(); y++) {
													        	char c = txt2.charAt(y);
													        	
													        	if(txt2.substring(y, y+1).equals(":") && lvl == 0)
													        	{
													        		desc.add(ChatColor.GREEN + txt2.substring(0, y+1).replaceAll("/",""));
													        		lvl++;
													        	}
													        	
													        	if(lvl == 1)
													        	{
														        	if(Character.isDigit(c) || Character.isSpace(c))
														            {
														                if(verif_caract != 1)
														                	verif_caract++;
														                else
														                	tel += c;
														            }
														            else if (Character.isLetter(c)) {
														            	lvl++;
														            	
														            	desc.add(ChatColor.ITALIC + "" + ChatColor.RED+tel);
														            	verif_caract = 0;
														            }
													        	}
													        	
													        	if(lvl == 2)
													        	{
													        		fact1 += c;
													        		if(txt2.substring(y, y+1).equals(".")) {
													        			desc.add(ChatColor.GREEN+fact1);
													        			lvl++;
													        		}
													        	}
													        	
													        	if(lvl == 3)
													        	{
													        		if(verif_caract != 2)
													        			verif_caract++;
													        		else 
													        			fact2 += c;

													        		if(txt2.substring(y+1, y+2).equals(".")) {
													        			lvl++;
													        			verif_caract = 0;
													        		}
													        	}
													        	
													        	if(lvl == 4)
													        	{
													        		
													        		if(verif_caract != 3)
													        			verif_caract++;
													        		else {
													        			fact3 += c;
														        		if(txt2.substring(y, y+1).equals(".")) {
														        			desc.add(ChatColor.GREEN + fact2 + ". " + ChatColor.UNDERLINE + fact3.replace(".", "")+" x "+chuildItem.getAttributes().getNamedItem("quantity_code").getTextContent());
														        			lvl++;
														        			verif_caract = 0;
														        		}
													        		}

													        		
													        	}
													        	
													        	if(lvl == 5)
													        	{
													        		
													        		if(verif_caract != 2)
													        			verif_caract += 1;
													        		else {
													        			fact4 += c;
										
													        		}														        			
													        		if(txt2.substring(y, y+1).equals(">"))
													        		{
													        			desc.add(ChatColor.ITALIC + "" + ChatColor.RED+fact4.replace("');//]]>", ".").toUpperCase());
													        			lvl++;
													        			verif_caract = 0;
													        		}
													        	}
													         }
														}
													}
													
													
													else if(chuildItem.getNodeName() == "items")
													{
														String item_txt = "";
														// The header goes to index 0 and the item lines
														// right after it, above any lines already in desc.
														// Example: desc [P1, P2] becomes [H, P1, P2], and
														// two item lines inserted at 1 and 2 give [H, L1,
														// L2, P1, P2].
														if(lang.equals("fr-FR")) desc.add(0,ChatColor.ITALIC + "" + ChatColor.GREEN+"Ce kit contient les items suivants : ");
														else desc.add(0,ChatColor.ITALIC + "" + ChatColor.GREEN+"This kit contains the following items:");
														
														int nbItems = chuildItem.getChildNodes().getLength();
														List<String> tab_ligne = new ArrayList<String>();
														for(int numb = 0; numb < nbItems; numb++) {
													
															if(chuildItem.getChildNodes().item(numb).getNodeType() == Node.ELEMENT_NODE) {
																Node kit_item = chuildItem.getChildNodes().item(numb);
																
																Element element = (Element) kit_item;
																// Each kit item needs display_name and quantity
																// children; a missing one gives null here and the
																// line after throws.
																Node kit_item_display_name = element.getElementsByTagName("display_name").item(0);
																
																Node kit_item_quantity = element.getElementsByTagName("quantity").item(0);
																																												
																tab_ligne.add(ChatColor.ITALIC + "" + ChatColor.GRAY+kit_item_display_name.getTextContent()
																+ChatColor.RED + " x " + kit_item_quantity.getTextContent() + ";  ");
															}
														}
														for(int t = 0 ; t < tab_ligne.size(); t++)
														{
															desc.add(t+1,tab_ligne.get(t));
														}
															
														
													}
												}
											}
										// Same closing instruction line and silent skip on failure
										// as for items and grades.
										try {
											if(lang.equals("fr-FR")) desc.add(ChatColor.GREEN + "Cliquez ici puis tapez /norranix <code(s)> dans le chat.");
											else desc.add(ChatColor.GREEN + "Click then type /norranix <code(s)> in the chat.");
										inv.addItem(makeItem(Material.getMaterial(id),1,display_name,desc));
										}
										catch(Exception e) {
										}
									}
								}
							}
						}
					}
				} catch (ParserConfigurationException | SAXException | IOException e1) {
				}
			}
	
	
	/**
	 * Builds a stack of the given material and amount; a null name or lore leaves that part of the
	 * meta unset. The edited meta only takes effect on the stack through setItemMeta.
	 */
	private ItemStack makeItem(Material material, int number, String name, List<String> lore) {
		ItemStack stack = new ItemStack(material, number);
		
		ItemMeta meta = stack.getItemMeta();
		if (name != null) {
			meta.setDisplayName(name);
		}
		if(lore != null) {
			meta.setLore(lore);
		}
		stack.setItemMeta(meta);
		return stack;
	}
	
	/**
	 * Handles /shop, which opens the shared inventory, and /norranix, which submits access codes
	 * for the player's current selection. For /norranix the network call and delivery are
	 * scheduled, so true only means the request was queued; the outcome reaches the player later
	 * as a message.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(sender instanceof Player) {
			Player player = (Player)sender;
			if(label.equalsIgnoreCase("shop")) {
				player.openInventory(inv);
			}
			
			if(label.equalsIgnoreCase("norranix"))
			{
				if(args.length <1) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.RED + "Usage: /norranix <code1> <code2> <code3>... ");
				else {
					// Nothing selected yet: a click in the shop has to come before the codes.
					if(Type.getOrDefault(player.getName(), "").equals("")) {
						if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.RED + "Veuillez sélectionner un item, un grade ou un kit.");
						else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.RED + "Please select an item, a grade or a kit.");
						return false;
					}
					if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE + "Veuillez patienter...");
					else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE + "Please wait...");
					try {
						String codes = "";
					// Codes are joined with semicolons; cases 1 to 5 give the same string as
					// String.join, e.g. args A, B, C give A;B;C.
					switch(args.length)
					{
					case 1 :
						codes = args[0];
						break;
					case 2:
						codes = args[0] + ";" + args[1];
						break;
					case 3:
						codes = args[0] + ";" + args[1] + ";" + args[2];
						break;
					case 4:
						codes = args[0] + ";" + args[1] + ";" + args[2] + ";" + args[3];
						break;
					case 5:
						codes = args[0] + ";" + args[1] + ";" + args[2] + ";" + args[3] + ";" + args[4];
						break;
					default:
						codes = String.join(";", args);
					}
					
					//md5
					String value_sign = api_key + codes + module_i_select.get(player.getName()) + telikey;
			        MessageDigest md = MessageDigest.getInstance("MD5");
			        // getBytes uses the platform charset, so non-ASCII codes or keys hash
			        // according to that charset.
			        md.update(value_sign.getBytes());
			 
			        byte byteData[] = md.digest();
			        
			        //convert the byte to hex format
			        StringBuffer sign = new StringBuffer();
			        for (int i = 0; i < byteData.length; i++) 
			        {
			        	// Two lowercase hex digits per byte: adding 0x100 forces three digits and
			        	// substring(1) drops the leading 1, e.g. byte 0x0a gives 266, hex 10a,
			        	// then 0a.
			        	sign.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			        }
					
					StringBuffer response = new StringBuffer();
					// The query carries the key, codes, server ip, the selection's module and
					// point, and the signature, each inserted as it stands.
					URL obj = new URL(telipass_url + "/apps/webapi/rest/audiotel/?api_key="+api_key+"&codes="+codes+"&ip_address="+ip+"&module_id="+module_i_select.get(player.getName())+"&point_id="+palier_i_select.get(player.getName())+"&sign="+sign.toString());
					// the player's selection when he pays, delivered once the payment API has answered off the main thread
					String type = Type.get(player.getName());
					ItemStack item = item_select.get(player.getName());
					String command = cmd_g_select.get(player.getName());
					ArrayList<ItemStack> kit = items_kit.get(player.getName());
					// The HTTP call runs on a scheduler worker thread so the main thread does not
					// wait; the collected reply is handed back with runTask, where the player and
					// inventory calls are made.
					getServer().getScheduler().runTaskAsynchronously(this, () -> { try {
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setRequestMethod("GET");
					con.setRequestProperty("Content-Type", "text/xml");
					int responseCode = con.getResponseCode();
					// Only a 200 reply is read; otherwise response stays empty, the parse below
					// fails and the player sees Error.
					if(responseCode == HttpURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
						String inputLine;
						while ((inputLine = in.readLine()) != null) 
						{
							response.append(inputLine);
						}
						in.close();
					}
					getServer().getScheduler().runTask(this, () -> {
					// Test XML
					try {	
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// the response comes from the network: refuse DOCTYPE declarations and external entities
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document xmlDoc = builder.parse(new InputSource(new StringReader(response.toString())));
						Element racine = xmlDoc.getDocumentElement();
						
						// Reply check: MD5 of ntu, transaction_id and telikey, hex-encoded as
						// above, must equal the sign element; a missing element throws and ends in
						// the Error message.
						String sign_1 = racine.getElementsByTagName("ntu").item(0).getTextContent()
						+ racine.getElementsByTagName("transaction_id").item(0).getTextContent()
						+ this.telikey;
						MessageDigest md_sign1 = MessageDigest.getInstance("MD5");
						md_sign1.update(sign_1.getBytes());
						byte byteData_1[] = md_sign1.digest();
						StringBuffer sign_result = new StringBuffer();
				        for (int i = 0; i < byteData_1.length; i++) 
				        {
				        	sign_result.append(Integer.toString((byteData_1[i] & 0xff) + 0x100, 16).substring(1));
				        }
				        
				        if(!sign_result.toString().equals(racine.getElementsByTagName("sign").item(0).getTextContent()))
						{
							if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.RED + "Erreur survenue. Vérifiez votre code ou contactez l'administrateur.");
							else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.RED + "Error occurred. Check your code or contact the administrator.");
						}
				        else
				        {
				        	// has_error only adds a message, and only for error codes 4 and 5; the
				        	// status check below runs either way.
				        	boolean has_error = Boolean.parseBoolean(racine.getElementsByTagName("has_error").item(0).getTextContent());
				        	if(has_error)
				        	{
				        		int error_code = Integer.parseInt(racine.getElementsByTagName("error_code").item(0).getTextContent());
				        		switch(error_code) 
				        		{
				        		case 4:
				        			player.sendMessage(ChatColor.GOLD + "[Norranix] " + ChatColor.RED + "Code(s) d'accès erroné(s).");
				        			break;
				        		case 5:
				        			player.sendMessage(ChatColor.GOLD + "[Norranix] " + ChatColor.RED + "Code(s) d'accès erroné(s).");
				        			break;
				        		}
				        	}
				        	// Statuses 1, 3 and 4 deliver the selection; any other status reports
				        	// wrong codes.
				        	int statut = Integer.parseInt(racine.getElementsByTagName("status").item(0).getTextContent());
				        	if(statut == 1 || statut == 3 || statut == 4)
				        	{
				        		// Delivery uses the values captured before the task was queued, so
				        		// a new click while waiting does not change what this payment
				        		// delivers.
				        		if(type.equals("item"))
								{
				        			if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.GREEN + "Paiement validé ! Vous allez recevoir votre item.");
				        			else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.GREEN + "Payment validated! You will receive your item.");
				        			// Gives a new stack with the shop icon's type, amount and name
				        			// but no lore, then clears this player's item selection.
				        			player.getInventory().addItem(makeItem(item.getType(), item.getAmount(), item.getItemMeta().getDisplayName(),null));
									item_select.remove(player.getName());
									Type.remove(player.getName());

								}
				        		if(type.equals("grade"))
								{
				        			if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.GREEN + "Paiement validé ! Vous allez recevoir votre grade.");
				        			else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.GREEN + "Payment validated! You will receive your grade.");
									String command_grade = command;
									// %player% is replaced by the buyer's name, and the command
									// runs as the console sender, which takes it without a leading
									// slash.
									if(command_grade.contains("%player%"))
									{
										command_grade = command_grade.replace("%player%", player.getName());
									}
									
									getServer().dispatchCommand( Bukkit.getServer().getConsoleSender(), command_grade);
								}
				        		
				        		if(type.equals("kit"))
								{
				        			if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.GREEN + "Paiement validé ! Vous allez recevoir votre kit.");
				        			else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.GREEN + "Payment validated! You will receive your kit.");
				        			// Adds each stack built when the kit was clicked.
				        			for(int v = 0; v < kit.size();v++) {
				        				player.getInventory().addItem(kit.get(v));
					        		}

								}
				        	}
				        	else {
								if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[Norranix] " + ChatColor.RED + "Code(s) d'accès erroné(s).");
								else player.sendMessage(ChatColor.GOLD + "[Norranix] " + ChatColor.RED + "Incorrect access code(s)");
				        	}
				        }
				        return;
					} catch (Exception e) {
						// Any parse, lookup or number error ends here with a plain Error message.
						player.sendMessage(ChatColor.RED + "Error");
						return;
					}
					});
					} catch (IOException ex2) {} });
					// Returned as soon as the task is queued, before any reply exists.
					return true;
					}
					catch(NoSuchAlgorithmException|IOException ex1) {}
						catch (Exception e) {}
				}
			}
		} else {
			// Console and other non-player senders get this message; lang must already be loaded
			// from the config.
			if(lang.equals("fr-FR")) sender.sendMessage(ChatColor.RED + "Vous devez être un joueur pour effectuer cette action.");
			else sender.sendMessage(ChatColor.RED + "You must be a player to perform this action.");
		}
		return false;
	}
	
	/**
	 * Turns a click in the shop into a per-player selection. Clicks in an inventory with the
	 * shop's title are cancelled so nothing can be taken out. The clicked stack's display name is
	 * matched against display_name entries of config.xml, re-parsed on every click, and the first
	 * match in file order wins.
	 */
	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {
		Inventory inventory = event.getInventory();
		// The shop is recognised by title alone, so any inventory with the same title is handled
		// as the shop.
		if(inventory.getName().equals(inv.getName()))
		{
			Player player = (Player)event.getWhoClicked();
			ItemStack stack = event.getCurrentItem();
			
			event.setCancelled(true);
			// Empty slots, stacks without meta and stacks with empty lore are ignored; a lore
			// lookup that throws also just returns.
			if(stack==null || !stack.hasItemMeta()) return;
			try
			{
				if(stack.getItemMeta().getLore().isEmpty()) return;
			} catch (Exception e) { return; }
			
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new File(System.getProperty("user.dir") + "/plugins/NorraNix/config.xml"));
				Element racine = document.getDocumentElement();
				
				NodeList racineNoeuds = racine.getChildNodes();
				int nbRacineNoeuds = racineNoeuds.getLength();
				
				for (int i = 0; i<nbRacineNoeuds; i++) {
					if(racineNoeuds.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Node chuild_racine = racineNoeuds.item(i);

						if(chuild_racine.getNodeName() == "items") {
							int nbConfig = chuild_racine.getChildNodes().getLength();
							for(int j = 0; j < nbConfig; j++)
							{
								if(chuild_racine.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
								Node chuildItem = chuild_racine.getChildNodes().item(j);
								Element element = (Element) chuildItem;
								// Compares with the first display_name under this item; a name
								// repeated across entries selects the first one in the file.
								if(stack.getItemMeta().getDisplayName().equals(element.getElementsByTagName("display_name").item(0).getTextContent())) {
									if(lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE +"Item sélectionné : " + element.getElementsByTagName("display_name").item(0).getTextContent());
									else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE +"Item selected: " + element.getElementsByTagName("display_name").item(0).getTextContent());
									
									// Shared field, overwritten by whichever player selects last.
									this.name_i_select = stack.getItemMeta().getDisplayName();
									this.palier_i_select.put(player.getName(), element.getElementsByTagName("price_point").item(0).getTextContent());
									// The module id is the first attribute of price_point, so
									// module_id has to be that first attribute for the right value
									// to be sent.
									this.module_i_select.put(player.getName(), element.getElementsByTagName("price_point").item(0).getAttributes().item(0).getTextContent());
									// Stores the clicked shop stack itself; delivery reads its
									// type, amount and name.
									this.item_select.put(player.getName(), event.getCurrentItem());
									
									
									player.closeInventory();
									Type.put(player.getName(), "item");
									return;
								}	
								}
							}
						}
						else if(chuild_racine.getNodeName() == "grades") {
							int nbConfig = chuild_racine.getChildNodes().getLength();
							for(int j = 0; j < nbConfig; j++)
							{
								if(chuild_racine.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
									Node noeud1 = chuild_racine.getChildNodes().item(j);
									Element eElement = (Element) noeud1;
									if(stack.getItemMeta().getDisplayName().equals(eElement.getElementsByTagName("display_name").item(0).getTextContent())) {
										if(this.lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE + "Grade sélectionné : " + eElement.getElementsByTagName("display_name").item(0).getTextContent());
										else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE + "Grade selected: " + eElement.getElementsByTagName("display_name").item(0).getTextContent());
										name_g_select = stack.getItemMeta().getDisplayName();
										this.palier_i_select.put(player.getName(), eElement.getElementsByTagName("price_point").item(0).getTextContent());
										this.module_i_select.put(player.getName(), eElement.getElementsByTagName("price_point").item(0).getAttributes().item(0).getTextContent());
										// Stores the raw command; %player% is replaced only at
										// delivery.
										this.cmd_g_select.put(player.getName(), eElement.getElementsByTagName("command").item(0).getTextContent());
										player.closeInventory();
										this.Type.put(player.getName(), "grade");
										return;
									}	
								}
							}
						}
						else if(chuild_racine.getNodeName() == "kits") {
							// Starts a fresh stack list for this player whenever the kits section
							// is reached, before any kit is matched, so the previous kit list is
							// dropped even when nothing matches.
							this.items_kit.put(player.getName(), new ArrayList<ItemStack>());
							int nbChuild_kits = chuild_racine.getChildNodes().getLength();
								for(int j = 0 ; j < nbChuild_kits; j++) {
									if(chuild_racine.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
										Node kit = chuild_racine.getChildNodes().item(j);

										Element element_kit = (Element) kit;
													
										
										// getElementsByTagName searches all descendants in
										// document order, so the kit's own display_name and
										// price_point must come before its items element, or an
										// item's value is picked up.
										if(stack.getItemMeta().getDisplayName().equals(element_kit.getElementsByTagName("display_name").item(0).getTextContent())) {

										this.name_i_select = stack.getItemMeta().getDisplayName();
										this.palier_i_select.put(player.getName(), element_kit.getElementsByTagName("price_point").item(0).getTextContent());
										this.module_i_select.put(player.getName(), element_kit.getElementsByTagName("price_point").item(0).getAttributes().item(0).getTextContent());
										this.Type.put(player.getName(), "kit");
										
										// Builds the real kit stacks from the kit's first items
										// element: numeric id, integer quantity and display_name
										// for each item, with no lore.
										Node items =  element_kit.getElementsByTagName("items").item(0);
										int nbItems =  items.getChildNodes().getLength();
										for(int numb = 0 ; numb < nbItems ; numb++) {
											if(items.getChildNodes().item(numb).getNodeType() == Node.ELEMENT_NODE) {
												Node kit_item = items.getChildNodes().item(numb);
												Element element = (Element) kit_item;
											items_kit.get(player.getName()).add(makeItem(Material.getMaterial(Integer.parseInt(element.getElementsByTagName("id").item(0).getTextContent())),
													Integer.parseInt(element.getElementsByTagName("quantity").item(0).getTextContent()),
													element.getElementsByTagName("display_name").item(0).getTextContent(),null));
											}
										}
										if(this.lang.equals("fr-FR")) player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE + "Kit sélectionné : " + element_kit.getElementsByTagName("display_name").item(0).getTextContent());
										else player.sendMessage(ChatColor.GOLD + "[NorraNix] " + ChatColor.WHITE + "Kit selected: " + element_kit.getElementsByTagName("display_name").item(0).getTextContent());
										player.closeInventory();
										return;						
									}
								}
							}
						}
					}
				}
			} catch (SAXException | IOException | ParserConfigurationException e) {
				// An unreadable config ends the click, keeping whatever was stored before the
				// error.
				return;
			}
		}
	}
	
	/**
	 * Fetches uri and returns its lines joined without separators. Every exception is caught
	 * inside, so the declared IOException does not escape; on failure the caller gets an empty or
	 * partial string.
	 */
	public static String get(String uri) throws IOException {
		String source = "";
		String line = "";
		try {
			URL url = new URL(uri);
	        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
	        while ((line = br.readLine()) != null) {
	            source += line;
	        }
	        br.close();
	        return source;
		}
		catch (Exception ex){}
		
		return source;
		
	}
}
