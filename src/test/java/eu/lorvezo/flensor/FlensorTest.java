/*
 * Robolectric tests for the sensor list, the menu route to the settings and the way stored server
 * preferences reach FLENSOR's static fields. Before each test two fake sensors are registered: an
 * accelerometer named Beschleunigung and a light sensor named Licht, so the list has two entries
 * in that order. The static helpers sensoren and werte are reused by WerteTest and UploadTest to
 * set up the same device state and to open Werte the same way a list tap does.
 */
package eu.lorvezo.flensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FlensorTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void vorbereiten() {
		sensoren();
	}

	/** Beschleunigung (drei Werte) und Licht (ein Wert), Speicher beschreibbar. */
	static void sensoren() {
		// Marks external storage as mounted; WerteTest switches it to removed to get the storage
		// warning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		for (String name : new String[] {"Beschleunigung", "Licht"}) {
			// The type decides which injected events a sensor gets: Licht is TYPE_LIGHT, every
			// other name TYPE_ACCELEROMETER.
			Sensor sensor = ShadowSensor.newInstance(name.equals("Licht") ? Sensor.TYPE_LIGHT : Sensor.TYPE_ACCELEROMETER);
			shadowOf(sensor).setName(name);
			shadowOf(sm).addSensor(sensor);
		}
	}

	/** Startet Werte so, wie FLENSOR es beim Tipp auf Eintrag nr tut. */
	static Werte werte(int nr) {
		// setup runs create, start and resume, so the adapter and the server fields are filled
		// before the click.
		FLENSOR flensor = Robolectric.buildActivity(FLENSOR.class).setup().get();
		ListView liste = flensor.findViewById(R.id.liste);
		// A null view still invokes the click listener with position nr, which FLENSOR passes on
		// as the nr extra.
		liste.performItemClick(null, nr, nr);
		// Werte is built from the intent FLENSOR actually started, so it gets the same nr extra a
		// real tap gives it.
		return Robolectric.buildActivity(Werte.class, shadowOf(flensor).getNextStartedActivity()).setup().get();
	}

	@Test
	public void startListetSensorenUndOeffnetWerte() throws Exception {
		// Starts whatever activity the manifest declares as launcher, so this test depends on that
		// entry being the screen that holds the list.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity flensor = Robolectric.buildActivity(
				Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
		ListView liste = flensor.findViewById(R.id.liste);
		assertEquals(2, liste.getAdapter().getCount());
		assertEquals("Beschleunigung", liste.getAdapter().getItem(0));
		assertEquals("Licht", liste.getAdapter().getItem(1));
		for (int i = 0; i < liste.getAdapter().getCount(); i++)
			System.out.println("FLENSOR-Liste " + i + ": " + liste.getAdapter().getItem(i));

		// Tapping row 1 (Licht) must start Werte with nr 1.
		liste.performItemClick(liste.getAdapter().getView(1, null, liste), 1, 1);
		Intent werte = shadowOf(flensor).getNextStartedActivity();
		assertEquals(Werte.class.getName(), werte.getComponent().getClassName());
		assertEquals(1, werte.getIntExtra("nr", 0));
	}

	@Test
	public void einstellungenErreichenDieApp() {
		ActivityController<FLENSOR> controller = Robolectric.buildActivity(FLENSOR.class).setup();
		// clickMenuItem matches by item id, which FLENSOR sets to the string resource id.
		shadowOf(controller.get()).clickMenuItem(R.string.einstellungen);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		Einstellungen einstellungen = Robolectric.buildActivity(Einstellungen.class, intent).setup().get();
		// Each key must be declared in the einstellungen preference XML.
		for (String key : new String[] {"Schrift", "Country", "serverUsername", "serverPassword", "serverKennung"})
			assertNotNull(key, einstellungen.findPreference(key));

		// commit writes synchronously; pause and resume then make onResume read the new values
		// into the static fields.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverUsername", "anna")
				.putString("serverPassword", "geheim").putString("serverKennung", "K1_").putString("Schrift", "klein").commit();
		controller.pause().resume();
		assertEquals("anna", FLENSOR.serverUsername);
		assertEquals("geheim", FLENSOR.serverPassword);
		assertEquals("K1_", FLENSOR.serverKennung);

		// With Schrift set to klein, the Werte text is expected at size 12 instead of the default
		// 24.
		assertEquals(12f, ((TextView) werte(1).findViewById(R.id.textView1)).getTextSize(), 0.01f);
	}
}
