/*
 * Shows live readings of one sensor, picked by the index "nr" from the starting intent, and on
 * demand records each reading into a new CSV file under Downloads/Data/Sensor. The "Country"
 * preference chooses comma or semicolon separators for that file. The main button toggles between
 * openFile and closeFile, while onSensorChanged either displays values or, with rec set, writes a
 * header once and then one row per accepted event. After recording stops, a dialog can start a
 * background thread that POSTs the file as form data and then raises a flag that the next sensor
 * event uses to reset the buttons. Pausing unregisters the listener, closes the file and exits the
 * process.
 */
package eu.lorvezo.flensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Werte extends AppCompatActivity implements SensorEventListener {
	public List<Sensor> listSensor;
	public SensorManager sensorManager;
	public TextView Textfeld;
	public int nr;
	public float time;
	public Button button;
	public Button listeButton;
	public Time dtNow;
	public long mseconds;
	public long msecondsAlt;
	public int recentSensorTyp;
	public List<Integer> sensorTypen;
	/**
	 * Starting a recording opens a new file first; stopping closes it, restores the buttons and
	 * offers the upload dialog.
	 */
	public void OnButtonClick(View v) {
			
		if (!rec){ 
			openFile();
			// closed stays true when openFile failed, so rec is not set and onSensorChanged never
			// writes to a writer that was not created.
			if(closed) return;
			rec=true;
			button.setText("Aufnahme beenden");
			listeButton.setVisibility(View.INVISIBLE);
		}
		
		else {
			rec=false;					
			closeFile();

			button.setText("Aufnahme starten");
			listeButton.setVisibility(View.VISIBLE);

			alertdialog();

		}

	}

	public boolean rec = false;
	/**
	 * Returns to the previous screen; the resulting onPause closes any file and ends the process.
	 */
	public void OnlisteButtonClick(View v) {
		super.onBackPressed();
		
	}
	public boolean firstrun = true;
	public Writer fw;
	public Date today;
	public String filename;
	String filenameOhneDir;
	

	public String formattedDateString;
	public String kopfzeile;
	public Typeface Schrift;

	public int zaehler=0;
	public SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// closed starts true so closeFile does nothing until openFile has successfully created a
		// writer.
		closed=true;
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		
		setContentView(R.layout.wertemenu);
		Intent intent = getIntent();
 		Schrift = Typeface.createFromAsset(
                super
                        .getAssets(),
                "courbd.ttf"
);
		
		sensorTypen = new ArrayList<Integer>();
		// nr indexes listSensor, which getSensorList(TYPE_ALL) fills; the default 0 picks the
		// first sensor in that list. sensorTypen is filled in the same order, so
		// sensorTypen.get(nr) is that sensor's type.
		nr = intent.getIntExtra("nr", 0);
		Textfeld = findViewById(R.id.textView1);
		String schrift=prefs.getString("Schrift","mittel");
		if(schrift.equals("normal")) Textfeld.setTextSize(18);
		if(schrift.equals("klein")) Textfeld.setTextSize(12);
		if(schrift.equals("groß")) Textfeld.setTextSize(36);
		Textfeld.setTypeface(Schrift);
		Textfeld.setTextSize(FLENSOR.schrift);
		dtNow = new Time();

		
		button=findViewById (R.id.button);
		listeButton=findViewById (R.id.liste_button);

		
		// Only warns; onCreate continues, and any later failure to create the file is reported by
		// openFile's own Toast.
		if(!isExternalStorageWritable()) Toast.makeText(getBaseContext(), "Speichermedium nicht vorhanden", Toast.LENGTH_LONG).show();
		listSensor = sensorManager.getSensorList(Sensor.TYPE_ALL);
		
		for (int i = 0; i < listSensor.size(); i++){
			 sensorTypen.add (listSensor.get(i).getType());
		
		}
		
		// FLENSOR.orient true fixes the screen to portrait, false to landscape.
		if (FLENSOR.orient) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        } else {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
	        }
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public long  starttime;
	/**
	 * Platform line separator, used both for the on-screen text and for every line of the CSV
	 * file.
	 */
	public final static String newLine =  System.getProperty("line.separator");
	public boolean uploadFlag=false;
	

	public boolean datenuebertragungabgeschlossenFlag=false;
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// The upload thread cannot change views, so it sets this flag instead. The next sensor
		// event resets the buttons; it arrives on the main thread because no Handler is passed
		// when the listener is registered.
		if(datenuebertragungabgeschlossenFlag==true){
			datenuebertragungabgeschlossenFlag=false;
			button.setText("Aufnahme starten");
			listeButton.setVisibility(View.VISIBLE);
		}

		// Wall-clock milliseconds modulo 1e9 (about 11.6 days). An event is handled only if more
		// than FLENSOR.mindt ms have passed since the last handled one; others are dropped
		// entirely. For example, with mindt 100 and the last event handled at 5000, an event at
		// 5080 is dropped and one at 5120 is handled.
		mseconds=System.currentTimeMillis()% 1000000000L;
		long dt=mseconds-msecondsAlt;
		if(dt > FLENSOR.mindt){
			msecondsAlt = mseconds;
		if(rec == false){
			float x;
			String valuestring ="";
			// Right-aligns each value with leading spaces: three, plus one each when |x| is below
			// 1000, 100 and 10, plus one for non-negative values to match a minus sign's width.
			// Thus 5.2 gets 3+3+1 = 7 spaces and -5.2 gets 6.
			for(int i=0; i<event.values.length; i++){
				x=event.values[i];
				String valstring = String.valueOf(x);
				valstring = "   " + valstring;
				
				if(Math.abs(x) < 1000) valstring = " " + valstring;
				if(Math.abs(x) < 100) valstring = " " + valstring;
				if(Math.abs(x) < 10) valstring = " " + valstring;
				if(x>=0) valstring = " " + valstring;
				valuestring = valuestring + valstring + newLine;
			}
			Textfeld.setText(event.sensor.getName()
					+ newLine 
					+ event.sensor.toString()
					+ newLine
					+ "Typ: " + event.sensor.getType()
					+ newLine
					+ "maxRange: " +event.sensor.getMaximumRange()  
					+ newLine
					+ "mAmps: " + event.sensor.getPower()
					+ newLine
					+ "Resolution: " + event.sensor.getResolution()
					+ newLine
					+ "Vendor: " +   event.sensor.getVendor()
					+ newLine
					+ "Version: " +  	event.sensor.getVersion()
					+ newLine
					+ newLine 
					+ valuestring
					+newLine);
			// While not recording, starttime follows the latest event timestamp in nanoseconds, so
			// recorded times count from the last displayed event.
			starttime=event.timestamp;
			Textfeld.invalidate();
		}
		if(rec==true)
		try {
		// The header is written once per file: system time, sensor details, start date, then a
		// column-title row whose separator depends on the Country preference.
		if (firstrun){
				today = Calendar.getInstance().getTime();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd_kk-mm-ss");
				String DateStr = formatter.format(today);	
				fw.write("Systemzeit (ms) : "+ ((System.currentTimeMillis()) % 1000000000L) + newLine );		
				fw.write(event.sensor.getName() + newLine 
						+ "Typ: " + event.sensor.getType()
						+ newLine
						+ "maxRange: " +event.sensor.getMaximumRange()  
						+ newLine
						+ "mAmps: " + event.sensor.getPower()
						+ newLine
						+ "Resolution: " + event.sensor.getResolution()
						+ newLine
						+ "Vendor: " +   event.sensor.getVendor()
						+ newLine
						+ "Version: " +  event.sensor.getVersion()
						+ newLine
						+ newLine 
						+ "Date_Time: " + DateStr
						+newLine
						+newLine
								);				
				
				
				// Only these two exact preference strings are handled; any other Country value
				// writes neither column titles nor, below, data rows.
				if(prefs.getString("Country","DE (Komma/Semikolon)").equals("US (Punkt/Komma)")){
					fw.append("Time [ms],");
					for(int i=0;i<event.values.length;i++) fw.append("Data "+String.valueOf(i+1)+",");
					fw.append(newLine);
				}
				if(prefs.getString("Country","DE (Komma/Semikolon)").equals("DE (Komma/Semikolon)")){
					fw.append("Time [ms];");
					for(int i=0;i<event.values.length;i++)  {fw.append("Data "+String.valueOf(i+1)+";"); kopfzeile=kopfzeile+"Data "+String.valueOf(i+1)+";";}
					fw.append(newLine);
					kopfzeile=kopfzeile+ "/n";

				}
				firstrun = false;

			}
						// The nanosecond difference is divided in long arithmetic to tenths of a
						// millisecond, and time / 10 then gives ms with one decimal. For example,
						// 2,345,678,000 ns becomes 23456 and is written as 2345.6.
						time=(event.timestamp - starttime)/100000;
						
						if(prefs.getString("Country","DE (Komma/Semikolon)").equals("US (Punkt/Komma)")){
							fw.append(String.format(Locale.US, "%12.1f", time / 10)+",");

							// US rows use a comma separator and fixed-width values with two
							// decimals, with no separator after the last value.
							for(int i=0;i<event.values.length;i++) fw.append((i>0?",":"")+String.format(Locale.US,"%12.2f",  event.values[i]));
							fw.append(newLine);
						}
						if(prefs.getString("Country","DE (Komma/Semikolon)").equals("DE (Komma/Semikolon)")){
							fw.append(String.format(Locale.GERMAN, "%12.1f", time / 10)+";");
							String valuestring ="";
							NumberFormat nf=NumberFormat.getNumberInstance(Locale.GERMAN);
							for(int i=0;i<event.values.length;i++){
								// DE rows use the German NumberFormat with a decimal comma and end
								// every value, including the last, with a semicolon.
								valuestring = valuestring+ nf.format(event.values [i])+";"; 
							}

							fw.append(valuestring+newLine);
							
						}

				} catch (IOException e) {
					e.printStackTrace();
				}

		}
	}
	 @Override
	protected void onResume()
	 {
	  super.onResume();
		// SENSOR_DELAY_FASTEST requests the highest rate the sensor offers; the mindt check in
		// onSensorChanged is what thins out the events.
		recentSensorTyp = sensorTypen.get(nr);
		String schrift=prefs.getString("Schrift","mittel");
		if(schrift.equals("normal")) Textfeld.setTextSize(18);
		if(schrift.equals("klein")) Textfeld.setTextSize(12);
		if(schrift.equals("groß")) Textfeld.setTextSize(36);
		Textfeld.setText("... warten auf SensorChange");
	  if(sensorManager.registerListener(this, 
			  listSensor.get(nr),
			  SensorManager.SENSOR_DELAY_FASTEST)){	
		 Log.i("SensorManager OK", String.valueOf(recentSensorTyp));
	  }closed=true;

	  
  	 } 
	 /**
	  * Any pause stops the listener, closes an open recording and terminates the whole process
	  * with System.exit.
	  */
	 @Override
		protected void onPause() {
			super.onPause();
			sensorManager.unregisterListener(this);
			Log.i("unregisterListener", "onPause");
			closeFile();
			finish();
			System.exit(0);
		}
	 @Override
		protected void onStop() {
			super.onStop();
			sensorManager.unregisterListener(this);
			
			Log.i("unregisterListener", "onStop");
			closeFile();
			finish();
			System.exit(0);
		}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	/**
	 * Only MEDIA_MOUNTED counts as writable, so a read-only mount returns false.
	 */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	public Boolean closed;
	/**
	 * Creates Downloads/Data/Sensor when needed and opens Sensor_yyyy-MM-dd_kk-mm-ss.csv, where kk
	 * is the hour from 1 to 24. Two recordings started in the same second get the same name, and
	 * the FileWriter truncates the earlier file. Any exception shows its message and leaves closed
	 * unchanged.
	 */
	public void openFile()  {
		try {
			firstrun=true;
			dtNow.setToNow();
			 
			File directory = Environment.getExternalStoragePublicDirectory(
			        Environment.DIRECTORY_DOWNLOADS);
			
			 File f = new File(directory.toString()+"/Data/Sensor");
	            if (!f.isDirectory()) {
	            	f.mkdirs();
	            }


			today = Calendar.getInstance().getTime();
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd_kk-mm-ss");
			formattedDateString = formatter.format(today);

			
			filename = directory.toString()+"/Data/Sensor/Sensor_" + formattedDateString+ ".csv";
			filenameOhneDir= "Sensor_" + formattedDateString+ ".csv";
			fw = new FileWriter(filename); 

			Textfeld.setText("recording to " + filename);
			closed=false;
		} catch (Exception ex) {
			Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * A failing close leaves closed false and shows "Nicht gespeichert!"; the media-scan broadcast
	 * is sent only after a successful close.
	 */
	public void closeFile()  {
		if(!(closed)){
		try {
			fw.close();
			closed=true;
					    // Tell the media scanner about the new file so that it is
			    // immediately available to the user.
	
		    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename)) ));

		} catch (IOException e) {
			Toast.makeText(getBaseContext(), "Nicht gespeichert!",
					Toast.LENGTH_SHORT).show();
		}}
	}
		int serverResponseCode = 0;
	    /**
	     * Set only by the dialog's positive button, just before the upload thread starts.
	     */
	    String upLoadServerUri = null;

	    /**
	     * Runs on a background thread. It reads the whole recorded file and sends the user name,
	     * password, a prefixed file name and the content as one form-encoded POST body. It shows
	     * the response text as a Toast on the UI thread and finally raises
	     * datenuebertragungabgeschlossenFlag, even after an error.
	     */
	    public int uploadFile(String sourceFileUri) {
	    	uploadFlag=true;
	
	      File sourceFile = new File(sourceFileUri); 
	      
	      // With no source file, nothing is sent, but the completion flag is still raised so the
	      // buttons get reset.
	      if (!sourceFile.isFile()) {
	           
	          Log.e("uploadFile", "Source File not exist");
	          
	          runOnUiThread(new Runnable() {
	              public void run() {
	              }
	          }); 
	          uploadFlag=false;

				datenuebertragungabgeschlossenFlag=true;
				  
	          return 0;
	       
	      }
	      else
	      {
		      try { 
			
		FileInputStream fileInputStream = new FileInputStream (filename);
		            String file = getFileContent (fileInputStream );
		            fileInputStream.close();
		          
		          	String postkey =
		          		"un=" + URLEncoder.encode("" + FLENSOR.serverUsername, "UTF-8") +
		          		"&pw=" + URLEncoder.encode("" + FLENSOR.serverPassword, "UTF-8") +
		          		"&fn=" + URLEncoder.encode(FLENSOR.serverKennung +
		          				filenameOhneDir, "UTF-8") + "&data=" + URLEncoder.encode(file, "UTF-8");
		        		// URLEncoder output is ASCII, so this byte count equals the string length
		        		// and is sent as Content-Length.
		        		byte[] postData       = postkey.getBytes( "UTF-8" );
		  
		        		HttpURLConnection conn= (HttpURLConnection) new URL(this.upLoadServerUri).openConnection();           
		        		conn.setDoOutput( true );
		        		conn.setInstanceFollowRedirects( false );
		        		conn.setRequestMethod( "POST" );
		        		conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
		        		conn.setRequestProperty( "charset", "utf-8");
		        		conn.setRequestProperty( "Content-Length", Integer.toString( postData.length ));
		        		conn.setUseCaches( false );
		        		try {
		        		    DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
		        			wr.write(postData);
		        			wr.close();
		        			} catch (Exception e) {
		        			
		        			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		        			}
		        			// Reading the response waits for the server's answer; the body is
		        			// decoded as ISO-8859-1 line by line, with each line re-terminated by
		        			// a newline.
		        			InputStream is = conn.getInputStream();
		        			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        			StringBuilder sb = new StringBuilder();
		        			String line = null;
		        			while ((line = reader.readLine()) != null)
		        			sb.append(line + "\n");
		        			is.close();
		        			conn.disconnect();
		        			final String stringResponse = sb.toString();
		        			
		        			
				              runOnUiThread(new Runnable() {
				                  public void run() {
				                	  Toast.makeText(Werte.this, stringResponse,Toast.LENGTH_SHORT).show();

				                
				                  }
				              });   
		          
		      } catch (MalformedURLException ex) {
		          
		          // Errors end up here: a malformed URL shows message (1), and anything else in
		          // the upload shows (2). Execution then continues to the flag reset below.
		          ex.printStackTrace();
		          
		           runOnUiThread(new Runnable() {
		              public void run() {
		                  Toast.makeText(Werte.this, "Fehler beim Upload (1)",
              					Toast.LENGTH_SHORT).show();
		              }
		          });
		           
		          Log.e("Upload file to server", "error: " + ex.getMessage(), ex);  
		      } catch (Exception e) {
		          e.printStackTrace();
		           
		          runOnUiThread(new Runnable() {
		              public void run() {
		                  Toast.makeText(Werte.this, "Fehler beim Upload (2)",
              					Toast.LENGTH_SHORT).show();

		              }
		          });
		          Log.e("Upload file  Exception", "Exception : "
		                                           + e.getMessage(), e);  
		      }
		 
		      uploadFlag=false;

			datenuebertragungabgeschlossenFlag=true;
		    
		 return serverResponseCode;
		  
		   } // End else block 
		 }
		

	/**
	 * Builds a yes/no upload prompt, shown only when some network is connected and
	 * FLENSOR.serverUsername is non-empty. Otherwise it resets the start button and, when offline,
	 * explains why. "ja" starts the upload thread; "nein" restores the buttons directly.
	 */
	public void alertdialog(){
	   
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Datei");

		// set dialog message
		alertDialogBuilder
			.setMessage("zum Server übertragen?")
			.setCancelable(false)
			.setPositiveButton("ja",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					upLoadServerUri = "https://upload.example/post_it.php";
					
					// The file name is copied into a final local before the thread starts, so the
					// background upload uses the name current at click time.
					final String uploadFileName=filename;
					 new Thread(new Runnable() {
		                    public void run() {
		                       runOnUiThread(new Runnable() {
		                            public void run() {
		                            }
		                        });                      
		                        Log.w("abdeckButton", "visible");
		                       
		                        uploadFile(""+uploadFileName);
		                       
						        Log.w("abdeckButton", "invisible");


		                    }
		                  }).start();      
					
					

				}
			  })
			.setNegativeButton("nein",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					button.setText("Aufnahme starten");
					listeButton.setVisibility(View.VISIBLE);
				}
			});
			
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		if(isNetworkAvailable(this) && !"".equals(FLENSOR.serverUsername)) alertDialog.show();
		else {
			button.setText("Aufnahme starten");

		if(!isNetworkAvailable(this))Toast.makeText(this, "Kein Netzwerk, upload nicht möglich", Toast.LENGTH_LONG)
		.show();
			}
	}
	/**
	 * Decodes the stream as UTF-8 in 1024-character chunks and returns the concatenated text; the
	 * loop ends once read returns -1.
	 */
	public String getFileContent (FileInputStream fis)
	{
	     StringBuilder sb = new StringBuilder();
	     Reader r = null;
	    
	     try {
	         r = new InputStreamReader (fis, "UTF-8");
	     } catch (UnsupportedEncodingException e) {
	         e.printStackTrace();
	     }

	     char[] buf = new char[1024];
	     int amt = 0;
	     
	     try {
	         amt = r.read(buf);
	     } catch (IOException e) {
	         e.printStackTrace();
	     }

	     while (amt > 0) {
	         sb.append(buf, 0, amt);
	         try {
	             amt = r.read(buf);
	         } catch (IOException e) {
	             e.printStackTrace();
	         }
	     }
	     return sb.toString();
	 }

	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED; a missing
	 * ConnectivityManager or a null array gives false.
	 */
	public boolean isNetworkAvailable(final Context context) {
	    final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	    
	    if (connectivityManager != null)
	    {
	
	    NetworkInfo[] inf = connectivityManager.getAllNetworkInfo();
	    
	    if (inf!= null)
	    for (int i=0;i<inf.length;i++){

	    	if (inf[i].getState() == NetworkInfo.State.CONNECTED)
	    		return true;
	    }
	    
	    return false;
	    

	    }
	    else 
	    	return false;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
