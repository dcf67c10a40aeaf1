/*
 * Settings screen that fills itself with the preference entries from the einstellungen XML
 * resource.
 */
package eu.lorvezo.flensor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Einstellungen extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.einstellungen);
	}
}
