/*
 * Robolectric tests for Werte, the screen that shows live values of the chosen sensor and records
 * them to a CSV file. Events are injected through the shadow SensorManager to the default sensor
 * of a type, so the two sensors from FlensorTest.sensoren receive them. The helper aufnahme runs
 * one full recording with the start/stop button. It checks the button text, the visibility of the
 * list button, the file location, the name pattern and the media-scanner broadcast, then returns
 * the header and two data rows. The tests cover throttled display, German and US number formats,
 * listener registration, a blocked file path, going back and missing storage.
 */
package eu.lorvezo.flensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WerteTest {
	@Before
	public void vorbereiten() {
		FlensorTest.sensoren();
		// -1 turns throttling off so every event is shown; single tests raise it.
		FLENSOR.mindt = -1;
	}

	/**
	 * Delivers one event to every listener registered for the default sensor of this type; zeitNs
	 * is the event timestamp in nanoseconds.
	 */
	static void sende(int typ, long zeitNs, float... werte) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(typ)).setValues(werte).setTimestamp(zeitNs).build());
	}

	/** Nimmt zwei Ereignisse im Abstand von 50 ms auf und gibt die CSV-Zeilen zurück. */
	static List<String> aufnahme(Werte werte, int typ, float... werteProEreignis) throws Exception {
		Button button = werte.findViewById(R.id.button);
		// While recording, the button label switches and the list button is hidden.
		button.performClick();
		assertEquals("Aufnahme beenden", button.getText().toString());
		assertEquals(View.INVISIBLE, werte.findViewById(R.id.liste_button).getVisibility());
		sende(typ, 0, werteProEreignis);
		// 50000000 ns is 50 ms after the first event, which appears as 50,0 or 50.0 in the time
		// column.
		sende(typ, 50000000L, werteProEreignis);
		button.performClick();
		assertEquals("Aufnahme starten", button.getText().toString());
		assertEquals(View.VISIBLE, werte.findViewById(R.id.liste_button).getVisibility());
		File datei = new File(werte.filename);
		// The file lies in Downloads/Data/Sensor, with a name of digits, dashes and underscores
		// between Sensor_ and .csv.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"Data/Sensor/" + werte.filenameOhneDir), datei);
		assertTrue(werte.filenameOhneDir.matches("Sensor_[0-9_-]+\\.csv"));
		List<Intent> gesendet = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must ask the media scanner to index the new file.
		Intent scan = gesendet.get(gesendet.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(datei), scan.getData());
		List<String> zeilen = Files.readAllLines(datei.toPath());
		// The last three lines are the header and one row per event; any earlier lines are
		// ignored.
		return zeilen.subList(zeilen.size() - 3, zeilen.size());
	}

	@Test
	public void liveAnsichtZeigtWerteNurNachMindtMs() {
		// The test expects the first event to be shown and the second, sent right after it, to be
		// held back.
		FLENSOR.mindt = 60000;
		Werte werte = FlensorTest.werte(0);
		TextView text = werte.findViewById(R.id.textView1);
		assertEquals("... warten auf SensorChange", text.getText().toString());
		// Default size 24 when no Schrift preference is stored, with a non-default typeface.
		assertEquals(24f, text.getTextSize(), 0.01f);
		assertNotEquals(Typeface.DEFAULT, text.getTypeface());

		sende(Sensor.TYPE_ACCELEROMETER, 0, 1.5f, -2.25f, 3f);
		sende(Sensor.TYPE_ACCELEROMETER, 0, 7f, 7f, 7f);
		String angezeigt = text.getText().toString();
		assertTrue(angezeigt, angezeigt.startsWith("Beschleunigung"));
		// Values appear padded with leading spaces; the 7.0 from the second event must not appear.
		assertTrue(angezeigt, angezeigt.contains("  1.5") && angezeigt.contains(" -2.25") && !angezeigt.contains("7.0"));

		// Lowering mindt takes effect for the next event without restarting the screen.
		FLENSOR.mindt = -1;
		sende(Sensor.TYPE_ACCELEROMETER, 0, 7f, 7f, 7f);
		assertTrue(text.getText().toString().contains("7.0"));
	}

	@Test
	public void aufnahmeImDeutschenFormat() throws Exception {
		List<String> zeilen = aufnahme(FlensorTest.werte(0), Sensor.TYPE_ACCELEROMETER, 1.5f, -2.25f, 3f);
		// German format: semicolons, decimal comma, time padded to 12 characters with one decimal
		// ("         0,0" is 9 spaces plus 3), values in shortest form, and a separator at the end
		// of each line.
		assertEquals("Time [ms];Data 1;Data 2;Data 3;", zeilen.get(0));
		assertEquals("         0,0;1,5;-2,25;3;", zeilen.get(1));
		assertEquals("        50,0;1,5;-2,25;3;", zeilen.get(2));
	}

	@Test
	public void aufnahmeImUsFormatMitEinemWert() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Country", "US (Punkt/Komma)").commit();
		// Entry 1 is Licht, a one-value sensor; values take 12 characters with two decimals ("
		// 1234.50"), and data rows have no comma at the end.
		List<String> zeilen = aufnahme(FlensorTest.werte(1), Sensor.TYPE_LIGHT, 1234.5f);
		assertEquals("Time [ms],Data 1,", zeilen.get(0));
		assertEquals("         0.0,     1234.50", zeilen.get(1));
		assertEquals("        50.0,     1234.50", zeilen.get(2));
	}

	@Test
	public void gewaehlterSensorWirdAngemeldetAuchBeiGleichemTyp() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Two sensors now share TYPE_ACCELEROMETER; the listener must sit on the one at the tapped
		// position, not just on any sensor of that type.
		Sensor zweiter = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(zweiter).setName("Beschleunigung 2");
		shadowOf(sm).addSensor(zweiter);
		int nr = sm.getSensorList(Sensor.TYPE_ALL).indexOf(zweiter);
		assertTrue(shadowOf(sm).hasListener(FlensorTest.werte(nr), zweiter));
	}

	@Test
	public void aufnahmeOhneDateiStartetNicht() throws Exception {
		// A plain file named Data blocks creation of the Data/Sensor directory.
		File daten = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Data");
		daten.getParentFile().mkdirs();
		assertTrue(daten.createNewFile());
		Werte werte = FlensorTest.werte(0);
		Button button = werte.findViewById(R.id.button);
		// With the path blocked, the start press must leave the screen idle and name the path in a
		// toast.
		button.performClick();
		sende(Sensor.TYPE_ACCELEROMETER, 0, 1f, 2f, 3f);
		assertEquals("Aufnahme starten", button.getText().toString());
		assertEquals(View.VISIBLE, werte.findViewById(R.id.liste_button).getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(daten.getPath()));
	}

	@Test
	public void listeFuehrtZurueck() {
		Werte werte = FlensorTest.werte(0);
		werte.findViewById(R.id.liste_button).performClick();
		// The list button finishes Werte, which returns to FLENSOR.
		assertTrue(werte.isFinishing());
	}

	@Test
	public void ohneSpeichermediumEinHinweis() {
		// Removed storage at start must produce this toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FlensorTest.werte(0);
		assertTrue(ShadowToast.showedToast("Speichermedium nicht vorhanden"));
	}
}
