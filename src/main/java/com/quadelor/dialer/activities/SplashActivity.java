/*
 * Shows a splash screen for three seconds and then opens the login screen; on the first launch it
 * also fetches account settings for a fixed pin and stores them in the app's private preferences.
 * onCreate starts OpcodeBackground only while the one-time flag is unset. The fetching flag lets
 * the delayed Runnable posted in onResume wait until onPostExecute has finished storing. onPause
 * cancels the pending Runnable and onResume posts it again, so the delay restarts each time the
 * screen returns.
 */
package com.quadelor.dialer.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.quadelor.dialer.R;
import com.quadelor.dialer.database.CallLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {


	private SharedPreferences prefs;
	public static final String BRAND = "brand";
	public static final String SIPSERVER = "sipserver";
	/**
	 * Set after a successful fetch, here or in OpcodeActivity; once it is true, onCreate skips the
	 * network request.
	 */
	public static final String SHOWN_ONE_TIME = "shown_one_time_form";
	public static final String SIPPORT = "sipport";
	public static final String BALURL = "balurl";
	public static final String BALANCE_URL = "balurl";
	public static final String BALANCE_PARMS = "balprm";
	public static final String CREDIT = "const1";
	public static final String CREDIT2 = "const2";
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String TRANSPORT = "transport";
	public static final String CURRENCY = "currency";
	public static final String PIN = "pin";
	public static final String ENCRYPTION = "encryption";
	private  CallLog callLog;

	/**
	 * Delay in milliseconds before the login check runs.
	 */
	private static final long TIMEOUT = 3000;
	private Uri.Builder builder;
	private final Handler handler = new Handler();
	// true while the first-run fetch runs; the login screen waits for it
	private boolean fetching;
	/**
	 * The delayed Runnable parks itself here when it fires during a fetch, so onPostExecute can
	 * run it once storing is done.
	 */
	private Runnable loginDue;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences(String.format("%s_preferences", getPackageName()), Context.MODE_PRIVATE);
		
		// Cancels all notifications this app has posted.
		NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifManager.cancelAll();
        
		setContentView(R.layout.splash_screen);
		
		builder = new Uri.Builder();
		builder.scheme("https").authority("licensing.example")
		
		.appendPath("index.php").appendQueryParameter("pin", "YOUR_PIN");
		
		boolean isOneTime = prefs.getBoolean(SHOWN_ONE_TIME, false);
		
		
		// fetch the account settings only until they have been stored once
		if (!isOneTime) {
			
			
			try {
				// fetching is set after execute on the main thread. onPostExecute also runs on
				// that thread and cannot start before onCreate returns, so the flag is already
				// true when it does.
				new OpcodeBackground().execute(new URL(builder.toString()));
				fetching = true;
			} catch (MalformedURLException e) {
				// If the URL cannot be built, fetching stays false and the timer opens login with
				// nothing stored.
				e.printStackTrace();
			}
		}
		
		
	}
	
	 class OpcodeBackground extends AsyncTask<URL,Void, String>
	 {
         InputStream inputStream = null;
         String data = null;
 		 @Override
 		protected void onPreExecute() {

 		}
 		 @Override
 		protected String doInBackground(URL... params) {
 			
 			// Failures are silent here: on any exception the method returns null and onPostExecute
 			// stores nothing.
 			try {
 				System.out.println("the opcode url is "+params[0]);
 				StringBuilder builder = new StringBuilder();
 				URLConnection connection = params[0].openConnection();
 				// Each timeout is 15000 ms, so an unreachable server ends the fetch with a null
 				// result.
 				connection.setConnectTimeout(15000);
 				connection.setReadTimeout(15000);
 				inputStream = connection.getInputStream();
 				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
 				
 				String line;

 				while ((line = reader.readLine()) != null) {
 					builder.append(line);
 				}

 				   data = builder.toString();
 				  return data;
 			} catch (NullPointerException e) {
 				
 			} catch (IOException e) {
 				
 			}
 			finally {
 				try {
 					if (inputStream != null) {
 						inputStream.close();	
 					}
 				} catch (IOException e) {
 					Log.e(getApplication().getPackageName()+"Robin",  "Input Stream not opened", e);
 				}
 				catch (NullPointerException e) {
 					Log.e(getApplication().getPackageName()+"Robin",  "Input Stream not opened", e);
 				}

 			}

 			return data;
 		}
 		 
 		 @Override
 		protected void onPostExecute(String result) {
 			 try {
 				 if(result!=null){
 					 JSONObject jobj = new JSONObject(result);
 					 
 					 // A stored pin other than the fixed one, including the empty default on first
 					 // use, blanks the saved login fields and empties the call log.
 					 String pin =prefs.getString("pin", "");
				        if(!pin.equals("YOUR_PIN") ){
				        	
				        	 
					    	 prefs.edit().putString(getString(R.string.str_username), "")
								.putString(getString(R.string.str_password), "")
								.putBoolean(getString(R.string.str_remember), false)
								.commit();
					    	 
					         /*Clear Call Log Database*/	
					         callLog = new CallLog(getApplicationContext());
						 	 callLog.openDatabase();
							 callLog.clearDatabase();
	 						 callLog.closeDatabase();
				        }
				        // Settings are written only when status is non-empty. A missing key throws
				        // JSONException into the catch below, leaving preferences untouched apart
				        // from the blanking above.
				        if(jobj.getString("sipserver")!=null  && !(( jobj.getString("status")).equals(""))){
							  
							 jobj.getString(USER);
							 jobj.getString(PASSWORD);
							 // clear() wipes every entry first, so only these values and the
							 // one-time flag survive.
							 prefs.edit().clear()
								
								.putString(USER, jobj.getString(USER))
								.putString(PASSWORD, jobj.getString(PASSWORD))
								.putString(CURRENCY, jobj.getString(CURRENCY))
								.putString(PIN, "YOUR_PIN")
								.putString(BRAND, jobj.getString(BRAND))
								.putString(SIPSERVER, jobj.getString(SIPSERVER))
								.putString(SIPPORT, jobj.getString(SIPPORT))
								.putString(BALURL, jobj.getString(BALURL))
								.putString(CREDIT, jobj.getString(CREDIT))
								.putString(CREDIT2, jobj.getString(CREDIT2))
								
								.putBoolean("shown_one_time_form", true)
								.commit();
							
							// "UDP" is stored as "TLS"; any other transport value is stored
							// unchanged.
							if (jobj.getString("transport").equals("UDP")) {

								prefs.edit().putString("transport", "TLS")
								.commit();
								
							} else {
								prefs.edit().putString("transport", jobj.getString("transport"))
								.commit();
								
							}
							 System.out.println("the credit is "+jobj.getString(CREDIT));
				                }
 				 }
                  
 				 } catch (JSONException e) {
 					 Log.e(getPackageName()+"_Robin", "JSON Exception", e);
 				} catch (NullPointerException e) {
 					 Log.e(getPackageName()+"_Robin",  "Null Pointer Exception", e);
 				}
 			 // Reached after success, after a null result and after the caught exceptions, so a
 			 // Runnable parked by onResume resumes here. If the timer has not fired yet, loginDue
 			 // is null and the timer opens login on its own.
 			 fetching = false;
 			 if (loginDue != null)
 				 loginDue.run();
 		}
 	 }

	@Override
	protected void onResume() {
		super.onResume();
		
		
		// show the splash screen for TIMEOUT ms, then open the login screen once the fetch is done
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Example: a fetch taking 5 s makes this run at 3 s and park itself, and login
				// opens at about 5 s when onPostExecute calls it.
				if (fetching) {
					loginDue = this;
					return;
				}
				Intent loginIntent = new Intent(
						SplashActivity.this, LoginActivity.class);

				loginIntent.putExtra(Intent.EXTRA_TEXT, true);
				startActivity(loginIntent);
					
				
				// close this activity
				SplashActivity.this.finish();
			}
		},TIMEOUT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume posts the delay again
		handler.removeCallbacksAndMessages(null);
		// Dropping the parked Runnable keeps a fetch that completes while paused from opening
		// login in the background; the timer reposted by onResume handles it instead.
		loginDue = null;
	}
	
	
}
