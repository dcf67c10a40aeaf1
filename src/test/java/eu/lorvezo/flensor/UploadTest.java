/*
 * End-to-end Robolectric tests for sending a recording to the upload server. Setup starts the
 * local UploadServer with a fresh self-signed certificate, makes HttpsURLConnection trust it, and
 * routes HTTPS through the server's proxy port via system properties, so the app's real request
 * reaches a local handler that stores files in a temporary folder. A recording goes through
 * WerteTest.aufnahme. The tests expect a confirmation dialog whose yes button starts a background
 * upload, with the result shown as a toast. The error cases are a rejected password, an empty user
 * name and a missing network.
 */
package eu.lorvezo.flensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * Receives the uploaded files; it is new for each test, so the file count starts at zero.
	 */
	@Rule
	public TemporaryFolder ordner = new TemporaryFolder();
	private ServerSocket proxy;

	@Before
	public void vorbereiten() throws Exception {
		FlensorTest.sensoren();
		// As in WerteTest, -1 lets every sensor event through regardless of timing.
		FLENSOR.mindt = -1;
		// One context holds the server key and is also the client trust store, so the self-signed
		// certificate passes verification.
		SSLContext ssl = UploadServer.zertifikat();
		// Port 0 lets the system pick a free port, which is read back through getLocalPort.
		proxy = UploadServer.start(0, ordner.getRoot().toPath(), "anna", "geheim", ssl);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// Proxy properties are process-wide; beenden clears them so later tests connect directly.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		einstellen("anna", "geheim");
	}

	@After
	public void beenden() throws Exception {
		// Closing the proxy socket also stops the HTTPS server.
		proxy.close();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/**
	 * commit puts the values on disk before the next FLENSOR onResume reads them; the identifier
	 * K1_ is expected as the prefix of the stored file name.
	 */
	private static void einstellen(String benutzer, String passwort) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverUsername", benutzer).putString("serverPassword", passwort)
				.putString("serverKennung", "K1_").commit();
	}

	/** Nimmt auf, beendet die Aufnahme und antwortet „ja“; gibt die Werte nach dem Upload zurück. */
	private static Werte aufnehmenUndHochladen() throws Exception {
		Werte werte = FlensorTest.werte(0);
		WerteTest.aufnahme(werte, Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("zum Server übertragen?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click may post work to the main looper; idle runs it before polling.
		shadowOf(Looper.getMainLooper()).idle();
		// The upload runs off the main thread. The loop polls its flag for at most 200 × 50 ms =
		// 10 s, then idles again so anything posted to the main looper at the end, such as the
		// toast, runs.
		for (int i = 0; i < 200 && !werte.datenuebertragungabgeschlossenFlag; i++) Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		return werte;
	}

	@Test
	public void aufnahmeWirdHochgeladen() throws Exception {
		Werte werte = aufnehmenUndHochladen();
		// The server stores the data under fn, which is expected to be the identifier prefix plus
		// the bare file name.
		File gespeichert = new File(ordner.getRoot(), "K1_" + werte.filenameOhneDir);
		byte[] aufgenommen = Files.readAllBytes(new File(werte.filename).toPath());
		// Equal bytes show that the URL encoding round trip left the CSV unchanged.
		assertArrayEquals(aufgenommen, Files.readAllBytes(gespeichert.toPath()));
		// The toast shows the server's response body followed by a newline.
		assertEquals("gespeichert: " + gespeichert.getName() + " (" + aufgenommen.length + " Bytes)\n",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fehlerfaelleBeimUpload() throws Exception {
		einstellen("anna", "falsch");
		aufnehmenUndHochladen();
		// A wrong password must give this toast and leave the folder empty.
		assertEquals("Fehler beim Upload (2)", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ordner.getRoot().list().length);

		einstellen("", "geheim");
		// reset drops the earlier dialog, so the null check below concerns only this recording.
		ShadowAlertDialog.reset();
		WerteTest.aufnahme(FlensorTest.werte(0), Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
		// With an empty user name, no upload question is shown at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		einstellen("anna", "geheim");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// All networks are reported as disconnected: the recording still ends, but a no-network
		// toast appears instead of the dialog.
		for (NetworkInfo netz : cm.getAllNetworkInfo()) shadowOf(netz).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		WerteTest.aufnahme(FlensorTest.werte(0), Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.showedToast("Kein Netzwerk, upload nicht möglich"));
	}
}
