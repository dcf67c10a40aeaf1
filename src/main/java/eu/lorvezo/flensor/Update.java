/*
 * Downloads the app's own package file into the public Downloads folder through the system
 * DownloadManager, then waits for a download-complete broadcast. When one arrives, it installs the
 * archive only if its package name and signing certificates match the installed app's; the install
 * is handed to the system through an ACTION_VIEW intent. The receiver is registered in onCreate
 * and unregistered either by itself or in onDestroy. The activity finishes after the broadcast
 * whatever the outcome.
 */
package eu.lorvezo.flensor;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class Update extends Activity {
    /**
     * Kept in a field so onDestroy can unregister it if the activity ends before any
     * download-complete broadcast arrives.
     */
    private BroadcastReceiver onComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        dest += "FLENSOR.apk";
        Uri uri = Uri.parse("file://" + dest);
        File file = new File (dest);
     Log.w("F I L E - 1 ", file.toString());
        //Delete update file if exists
        if (file.exists()) {
            Log.w("F I L E ", file.toString());
          file.delete();
        }
                String url = "http://downloads.example/flensor/FLENSOR.apk";
    	
          Log.w("kein Fehler ", Uri.parse(url).toString());
                //set download manager
                 DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription("");
                request.setTitle("FLENSOR");

                // The download target is a file URI for the same path that the receiver later
                // opens, so both sides agree on where the archive lands.
                request.setDestinationUri(uri);

                // get download service and enqueue file
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request); 

        //set BroadcastReceiver to install app when .apk is downloaded
        final String apkPath = dest;
		onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) 
    {
            	Log.w("onReceive ", "");
             	File file = new File (apkPath);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        Log.w("F I L E ", Uri.fromFile(file).toString());

                        // An archive that fails the check is deleted and nothing is installed; the
                        // receiver still unregisters itself and the activity finishes.
                        if (!hasOwnSignature(file)) {
                            file.delete();
                            unregisterReceiver(this);
                            finish();
                            return;
                        }

                        install.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        Update.this.startActivity(install);

                        unregisterReceiver(this);
                        finish();
                    }
                };
                //register receiver for when .apk download is compete
                this.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    	
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may already have unregistered itself, in which case unregisterReceiver
        // throws IllegalArgumentException, which is ignored here.
        try {
            unregisterReceiver(onComplete);
        } catch (IllegalArgumentException schonAbgemeldet) {
        }
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, declares this
     * app's package name, and has a signature array equal to the installed app's. Arrays.equals
     * needs the same length and equal elements in the same order. An unreadable archive or a
     * missing own package gives false.
     */
    private boolean hasOwnSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
