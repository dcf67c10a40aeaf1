/*
 * Robolectric tests for the download and install path of the Update screen. Before each test
 * storage is mounted, the FLENSOR.apk target in the public Downloads folder is prepared, and the
 * app's own package is given one known signature. Each test then writes a fake APK, optionally
 * registers what the package manager reports for that archive, broadcasts that the download is
 * complete and runs the main looper. The tests expect an install intent for an archive signed like
 * the app; with no archive info or a different signature, they expect no started activity and a
 * deleted file.
 */
package eu.lorvezo.flensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Signature reported for the app itself; archiv(eigene) builds an archive that matches it.
	 */
	private final Signature eigene = new Signature("0a0b0c");
	private File apk;

	@Before
	public void vorbereiten() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The tests expect Update to use this same path as download destination.
		apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FLENSOR.apk");
		apk.getParentFile().mkdirs();
		// The package manager then reports this signature for the app's own package, the reference
		// value for a matching archive.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {eigene};
	}

	/** Legt die geladene Datei mit dieser Antwort des PackageManagers ab und meldet das Ende des Downloads. */
	private void geladen(Update update, PackageInfo archiv) throws Exception {
		// The bytes are arbitrary; the shadow package manager answers from the info registered for
		// this path, not from the file content.
		Files.write(apk.toPath(), new byte[] {1, 2, 3});
		// With null nothing is registered for this path, which models a download that is no APK.
		if (archiv != null) shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archiv);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The completion broadcast is delivered through the main looper, so it must be idled
		// before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Update is expected to finish after handling the completion, whether it installs or not.
		assertTrue(update.isFinishing());
	}

	private PackageInfo archiv(Signature signatur) {
		PackageInfo archiv = new PackageInfo();
		archiv.packageName = app.getPackageName();
		archiv.signatures = new Signature[] {signatur};
		return archiv;
	}

	@Test
	public void updateMitEigenerSignaturWirdInstalliert() throws Exception {
		// A leftover file from an earlier download; the check after startup expects Update to
		// remove it before enqueueing.
		Files.write(apk.toPath(), new byte[] {9});
		FLENSOR flensor = Robolectric.buildActivity(FLENSOR.class).setup().get();
		shadowOf(flensor).clickMenuItem(R.string.update);
		Intent start = shadowOf(flensor).getNextStartedActivity();
		assertEquals(Update.class.getName(), start.getComponent().getClassName());

		Update update = Robolectric.buildActivity(Update.class, start).setup().get();
		assertFalse(apk.exists());
		ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly one request, with the fixed download URI, title FLENSOR and the Downloads file
		// as destination.
		assertEquals(1, dm.getRequestCount());
		ShadowDownloadManager.ShadowRequest anfrage = shadowOf(dm.getRequest(0));
		assertEquals(Uri.parse("http://downloads.example/flensor/FLENSOR.apk"), anfrage.getUri());
		assertEquals("FLENSOR", anfrage.getTitle().toString());
		assertEquals(Uri.fromFile(apk), anfrage.getDestination());

		geladen(update, archiv(eigene));
		// The install intent must view the downloaded file with the package-archive MIME type, and
		// the file must stay in place.
		Intent installieren = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installieren.getAction());
		assertEquals(Uri.fromFile(apk), installieren.getData());
		assertEquals("application/vnd.android.package-archive", installieren.getType());
		assertTrue(apk.exists());
	}

	@Test
	public void keineApkOderFremdeSignaturWirdVerworfen() throws Exception {
		// Runs the rejection path twice: null means no archive info, and the second archive
		// carries a signature other than the app's.
		for (PackageInfo archiv : new PackageInfo[] {null, archiv(new Signature("0d0e0f"))}) {
			// Started without an intent, unlike the menu route in the first test.
			Update update = Robolectric.buildActivity(Update.class).setup().get();
			geladen(update, archiv);
			assertNull(shadowOf(update).getNextStartedActivity());
			assertFalse(apk.exists());
		}
	}
}
