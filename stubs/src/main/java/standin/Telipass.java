// Stand-in for the audiotel micropayment web API that the plugin calls (a billing service, not rebuilt): a loopback
// HTTP server answering the price-point description and the check of codes, for the account and the price points
// of a properties file. Every code is unpaid unless a test, in its own JVM, called accept(...) for it beforehand.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Both HTTP contexts read the query with query(exchange) and send their text back through answer.
 * accept and check share the accepted set and are both synchronized. check passes a batch only if
 * its signature matches and every code in it was accepted for that module and point. It then
 * removes those codes, so each can pass one check. Its error code is 0 when paid, 4 when signed
 * but unpaid, and 2 when unsigned.
 */
public class Telipass {
	private final Properties account;
	private final Set<String> accepted = new HashSet<String>();
	private final HttpServer server;
	private int transactions;

	public Telipass(Properties account, int port) throws IOException {
		this.account = account;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/apps/webapi/http/audiotel/javascript/", exchange -> answer(exchange, description(query(exchange))));
		server.createContext("/apps/webapi/rest/audiotel/", exchange -> answer(exchange, check(query(exchange))));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The player paid this code on this price point: only a test calls this. */
	public synchronized void accept(String moduleId, String pointId, String code) {
		accepted.add(moduleId + "/" + pointId + "/" + code);
	}

	private String description(Map<String, String> query) {
		String point = account.getProperty("point." + query.get("module_id") + "." + query.get("point_id"));
		if (point == null) return "<script>document.write('Error: unknown price point');</script>";
		String[] phoneRatePrice = point.split("\\|");
		return "<script>//<![CDATA[document.write('<p>Appelez le : " + phoneRatePrice[0] + "</p><p>Service " + phoneRatePrice[1]
				+ " + prix appel.</p><p> Prix du code " + query.get("point_id") + ". " + phoneRatePrice[2]
				+ ".</p><p> Code valable 24h');//]]></script>";
	}

	private synchronized String check(Map<String, String> query) {
		String telikey = account.getProperty("telikey");
		boolean signed = account.getProperty("api_key").equals(query.get("api_key")) && md5(
				query.get("api_key") + query.get("codes") + query.get("module_id") + telikey).equals(query.get("sign"));
		List<String> codes = new ArrayList<String>();
		for (String code : query.get("codes").split(";"))
			codes.add(query.get("module_id") + "/" + query.get("point_id") + "/" + code);
		boolean paid = signed && accepted.containsAll(codes);
		if (paid) accepted.removeAll(codes);
		String ntu = String.valueOf(System.currentTimeMillis()), transactionId = String.valueOf(++transactions);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><ntu>" + ntu + "</ntu><transaction_id>" + transactionId
				+ "</transaction_id><sign>" + md5(ntu + transactionId + telikey) + "</sign><has_error>" + !paid
				+ "</has_error><error_code>" + (paid ? 0 : signed ? 4 : 2) + "</error_code><status>" + (paid ? 1 : 2)
				+ "</status></response>";
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
			if (pair.contains("=")) query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return query;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String md5(String value) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Arguments: the properties file of the account and price points, and the loopback port. */
	public static void main(String[] args) throws IOException {
		Properties account = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			account.load(in);
		}
		System.out.println("Payment API stand-in at " + new Telipass(account, Integer.parseInt(args[1])).url()
				+ ": every code is unpaid");
	}
}
