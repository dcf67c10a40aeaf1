// Stand-in für den Upload-Server hinter http://upload.example/post_it.php, den es hier nicht gibt.
// Start: java stubs/UploadServer.java PORT ORDNER BENUTZER PASSWORT
// Die App erreicht ihn über den Proxy 127.0.0.1:PORT (http.proxyHost / http.proxyPort).
// POST /post_it.php mit un, pw, fn und data (URL-kodiert, UTF-8): stimmen Benutzer und Passwort,
// wird data als ORDNER/fn gespeichert und Name und Größe gemeldet; sonst 403.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UploadServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
		System.out.println("UploadServer auf 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path ordner, String benutzer, String passwort) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/post_it.php", austausch -> {
			Map<String, String> felder = new HashMap<>();
			for (String paar : new String(austausch.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] teile = paar.split("=", 2);
				if (teile.length == 2) felder.put(teile[0], URLDecoder.decode(teile[1], UTF_8));
			}
			if (!benutzer.equals(felder.get("un")) || !passwort.equals(felder.get("pw"))) {
				antworte(austausch, 403, "Zugriff verweigert");
				return;
			}
			byte[] daten = felder.getOrDefault("data", "").getBytes(UTF_8);
			Files.write(ordner.resolve(felder.get("fn")), daten);
			antworte(austausch, 200, "gespeichert: " + felder.get("fn") + " (" + daten.length + " Bytes)");
		});
		server.start();
		return server;
	}

	private static void antworte(HttpExchange austausch, int status, String text) throws IOException {
		byte[] antwort = text.getBytes(UTF_8);
		austausch.sendResponseHeaders(status, antwort.length);
		austausch.getResponseBody().write(antwort);
		austausch.close();
	}
}
