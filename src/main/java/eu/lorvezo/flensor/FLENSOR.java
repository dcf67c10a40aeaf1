/*
 * Start screen that lists the name of every sensor the SensorManager reports and, on a tap, opens
 * Werte with the tapped position as extra "nr". Its public static fields are process-wide settings
 * that other screens share. onResume copies the three server preferences into them each time the
 * screen comes back to the foreground, so edits made in Einstellungen take effect on return. The
 * options menu opens Einstellungen or Update.
 */
package eu.lorvezo.flensor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class FLENSOR extends AppCompatActivity {
	public static float schrift = 24;
	public static boolean orient;
	/**
	 * WerteTest sets this to -1 so every sensor event is shown, and to 60000 so a second event
	 * sent right after the first is held back.
	 */
	public static long mindt = 100;
	public static String serverUsername = "";
	public static String serverPassword = "";
	public static String serverKennung = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flensor);
		// Row index equals the index in getSensorList(TYPE_ALL), which is what the nr extra refers
		// to; sensors with equal names still get separate rows.
		List<String> namen = new ArrayList<String>();
		for (Sensor sensor : ((SensorManager) getSystemService(SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL))
			namen.add(sensor.getName());
		ListView liste = findViewById(R.id.liste);
		liste.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, namen));
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Orientation is stored in the static field at tap time, before Werte starts.
				orient = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
				startActivity(new Intent(FLENSOR.this, Werte.class).putExtra("nr", position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		serverUsername = prefs.getString("serverUsername", "");
		serverPassword = prefs.getString("serverPassword", "");
		serverKennung = prefs.getString("serverKennung", "");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as item id, so onOptionsItemSelected compares against the
		// same constant.
		menu.add(Menu.NONE, R.string.einstellungen, Menu.NONE, R.string.einstellungen);
		menu.add(Menu.NONE, R.string.update, Menu.NONE, R.string.update);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items go to the superclass; the two handled ones return true.
		if (item.getItemId() == R.string.einstellungen) startActivity(new Intent(this, Einstellungen.class));
		else if (item.getItemId() == R.string.update) startActivity(new Intent(this, Update.class));
		else return super.onOptionsItemSelected(item);
		return true;
	}
}
