// Stand-in für den Upload-Server hinter https://upload.example/post_it.php, den es hier nicht gibt.
// Start: java stubs/UploadServer.java PORT ORDNER BENUTZER PASSWORT
// Die App erreicht ihn über den Proxy 127.0.0.1:PORT (https.proxyHost / https.proxyPort): jede
// CONNECT-Anfrage wird zum HTTPS-Server getunnelt, dessen selbst signiertes Zertifikat für
// upload.example keytool beim Start erzeugt (zertifikat()).
// POST /post_it.php mit un, pw, fn und data (URL-kodiert, UTF-8): stimmen Benutzer und Passwort,
// wird data als ORDNER/fn gespeichert und Name und Größe gemeldet; sonst 403.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UploadServer {

	public static void main(String[] args) throws Exception {
		ServerSocket proxy = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], zertifikat());
		System.out.println("UploadServer (Proxy) auf 127.0.0.1:" + proxy.getLocalPort());
	}

	/** Schlüssel und Zertifikat für upload.example; der Kontext dient dem Server und, als Vertrauen, dem Client. */
	public static SSLContext zertifikat() throws Exception {
		Path datei = Files.createTempDirectory("upload").resolve("upload.p12");
		char[] kennwort = "upload".toCharArray();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "upload", "-dname", "CN=upload.example",
				"-ext", "san=dns:upload.example", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", datei.toString(), "-storepass", new String(kennwort)).inheritIO().start();
		if (keytool.waitFor() != 0) throw new IOException("keytool: " + keytool.exitValue());
		KeyStore speicher = KeyStore.getInstance("PKCS12");
		try (InputStream ein = Files.newInputStream(datei)) {
			speicher.load(ein, kennwort);
		}
		KeyManagerFactory schluessel = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		schluessel.init(speicher, kennwort);
		TrustManagerFactory vertrauen = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		vertrauen.init(speicher);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(schluessel.getKeyManagers(), vertrauen.getTrustManagers(), null);
		return ssl;
	}

	/** Startet den HTTPS-Server und den Proxy davor; Schließen des Proxys beendet beide. */
	public static ServerSocket start(int port, Path ordner, String benutzer, String passwort, SSLContext ssl)
			throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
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
		ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket app = proxy.accept();
					new Thread(() -> tunnel(app, server.getAddress())).start();
				}
			} catch (IOException geschlossen) {
				server.stop(0);
			}
		}).start();
		return proxy;
	}

	/** Liest die CONNECT-Anfrage bis zur Leerzeile, bestätigt sie und leitet in beide Richtungen weiter. */
	private static void tunnel(Socket app, InetSocketAddress ziel) {
		try {
			InputStream ein = app.getInputStream();
			for (int ende = 0, c = 0; ende < 4 && c >= 0; ende = c == "\r\n\r\n".charAt(ende) ? ende + 1 : c == '\r' ? 1 : 0)
				c = ein.read();
			app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
			Socket server = new Socket(ziel.getAddress(), ziel.getPort());
			new Thread(() -> weiter(ein, app, server)).start();
			weiter(server.getInputStream(), server, app);
		} catch (IOException abgebrochen) {
		}
	}

	/** Kopiert, bis ein Ende schließt, und schließt dann beide. */
	private static void weiter(InputStream ein, Socket von, Socket nach) {
		try (Socket quelle = von; Socket senke = nach) {
			ein.transferTo(nach.getOutputStream());
		} catch (IOException beendet) {
		}
	}

	private static void antworte(HttpExchange austausch, int status, String text) throws IOException {
		byte[] antwort = text.getBytes(UTF_8);
		austausch.sendResponseHeaders(status, antwort.length);
		austausch.getResponseBody().write(antwort);
		austausch.close();
	}
}
