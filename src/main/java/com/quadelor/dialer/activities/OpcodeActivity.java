/*
 * Collects an operator code of at least four digits, fetches the matching account settings from a
 * licensing endpoint over HTTPS, and stores them in the app's private preferences before opening
 * the login screen. The text watcher gates the OK button, and the click handler builds the request
 * URL and starts OpcodeBackground. Its doInBackground reads the whole response on a worker thread,
 * and its onPostExecute parses it as JSON on the main thread. A code different from the stored pin
 * first wipes saved credentials and the call log. showTips posts toasts through a shared handler
 * so both threads can report errors.
 */
package com.quadelor.dialer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quadelor.dialer.R;
import com.quadelor.dialer.database.CallLog;
import com.quadelor.dialer.util.FontStyle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class OpcodeActivity extends Activity {

	/**
	 * These strings serve as both JSON field names and preference keys, so each value read from
	 * the response is stored under the name it arrived with.
	 */
	public static final String BRAND = "brand";
	public static final String SIPSERVER = "sipserver";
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

	private ProgressDialog progress ;
	 private Uri.Builder builder;
	 /**
	  * Read again in onPostExecute after the request returns, both to compare against the stored
	  * pin and to store the code that was sent.
	  */
	 public static EditText opcode;
	 private Button opcode_ok;
	 private FontStyle fontStyle;
	 /**
	  * Shared by every instance; showTips posts to it so the toast is built on the handler's
	  * thread rather than on the AsyncTask worker.
	  */
	 private static final Handler handler = new Handler();
	 private int pin;
	 private SharedPreferences prefs;
	 private  CallLog callLog;
	 
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opcode_activity);
		
		 // This is the default preferences file name, so values written here are the ones read
		 // through the default preferences.
		 prefs = getSharedPreferences(String.format("%s_preferences", getPackageName()), Context.MODE_PRIVATE);

		
		 fontStyle = new FontStyle(this);
		
		 	opcode = findViewById(R.id.opcode);
		 	
		 opcode_ok = findViewById(R.id.opcode_ok);
		 
		 opcode.setTypeface(fontStyle.getCaviarDreamsFont());
		 opcode_ok.setTypeface(fontStyle.getCaviarDreamsBoldFont());
		
		 // The button starts disabled, so the else branch applies and it shows dark gray until
		 // four characters are typed.
		 opcode_ok.setEnabled(false);
         if(opcode_ok.isEnabled())
     		opcode_ok.setBackgroundResource(R.drawable.grad_black);
     	else
     		opcode_ok.setBackgroundColor(getResources().getColor(R.color.darkgray));
		
		  // The check runs on every edit, so deleting back below four characters disables the
		  // button again; for example, '1234' enables it and '123' disables it.
		  opcode.addTextChangedListener(new TextWatcher() {
		      @Override
		      public void onTextChanged(CharSequence s, int start, int before, int count) {
		        // the button is only usable once at least 4 characters are entered
		        if (s.toString().length() >= 4) 
		        {
		          opcode_ok.setEnabled(true); 
		          if(opcode_ok.isEnabled())
		      		opcode_ok.setBackgroundResource(R.drawable.grad_black);
		      	else
		      		opcode_ok.setBackgroundColor(getResources().getColor(R.color.darkgray));
		        }
		        else {
		        	 opcode_ok.setEnabled(false);
		        	 if(opcode_ok.isEnabled())
			      		opcode_ok.setBackgroundResource(R.drawable.grad_black);
			      	else
			      		opcode_ok.setBackgroundColor(getResources().getColor(R.color.darkgray));
		          
		          }
		      }

		      @Override
		      public void beforeTextChanged(CharSequence s, int start, int count,
		          int after) {

		      }

		      @Override
		      public void afterTextChanged(Editable s) {

		      }
		  });
		 
		opcode_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
							// parseInt throws NumberFormatException on empty text, non-digits or
							// values beyond int range, and the catch below handles it. Leading
							// zeros are dropped, so '0123' becomes 123, whose three digits fail
							// the length check and show 'Invalid opcode'.
							pin = Integer.parseInt(opcode.getText().toString());
							if(String.valueOf(pin).length()>=4){
							// Builds an https URL to index.php with the code as a query parameter;
							// pin 1234 adds ?pin=1234.
							builder = new Uri.Builder();
							builder.scheme("https")
								.authority("licensing.example")
								
								.appendPath("index.php").appendQueryParameter("pin", String.valueOf(pin));
							
							// The network read runs off the main thread, and its result arrives in
							// onPostExecute.
							new OpcodeBackground().execute(new URL(builder.toString()));
							 												
							}
							else
							{
								showTips("Invalid opcode");
							}
				} catch (MalformedURLException e) {
					Log.e(getPackageName()+"Robin",  "Malformed URL", e);
					showTips("Invalid Opcode. Please try again.");
				} catch (NullPointerException e) {
					Log.e(getPackageName()+"Robin",  "Null Pointer exception", e);
					showTips("Invalid Opcode. Please try again.");
				}
				catch (NumberFormatException e) {
					Log.e(getPackageName()+"Robin",  "Number Format exception", e);
					showTips("Invalid Opcode. Please try again.");
				}
				
			}
		});
	
	}
	
	
	void initId(){
	 }

	
	class OpcodeBackground extends AsyncTask<URL,Void, String>
	 {
       InputStream inputStream = null;
       
       String data = null;
		 @Override
		protected void onPreExecute() {
				// The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
				progress = new ProgressDialog(OpcodeActivity.this);		
				progress.setTitle("Validating Opcode...");	
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	progress.setIndeterminate(true);
		    	progress.setCancelable(false);
		           // show it
		    	 if(progress!=null && (!progress.isShowing()))
				        progress.show();    
		}
		 @Override
		protected String doInBackground(URL... params) {
			
			try {
				
				System.out.println("the opcode url is "+params[0]);
				// Lines are concatenated without separators, which JSON parsing accepts because
				// newlines are only whitespace there.
				StringBuilder builder = new StringBuilder();
				URLConnection connection = params[0].openConnection();
				// Connecting and each read may each wait 15000 ms before an IOException reports
				// the server as not responding.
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
				// This runs on the worker thread, which is why showTips goes through the handler;
				// data stays null, so onPostExecute skips parsing.
				showTips("Server not responding");
			} catch (IOException e) {
				showTips("Server not responding");
			}
			finally {
				// The finally block also runs before the successful return hands back its value,
				// so the stream is closed on both paths.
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

			// Reached only after a caught exception, when data is still null.
			return data;
		}
		 
		 @Override
		protected void onPostExecute(String result) {
			 if(progress!=null && progress.isShowing())
					progress.dismiss();
			 try {
				 if(result!=null){
					 JSONObject jobj = new JSONObject(result);
					 	
					 // The stored pin is the code from the last successful activation, or empty
					 // before one. Entering a different code signs out the old account: the saved
					 // username, password and remember flag are blanked and the call log database
					 // is emptied.
					 String pin =prefs.getString("pin", "");
				        if(!pin.equals(opcode.getText().toString().trim()) ){
				        	
				        	 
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
					 	// getString throws JSONException when a key is missing, which lands in the
					 	// catch below with the 'Invalid Opcode' toast.
					 	if(jobj.getString(SIPSERVER) != null){
							 // An empty status marks a rejected code, and no settings are written
							 // in that case.
							 if ( ( jobj.getString("status")).equals("" )){
								showTips("Invalid opcode !");
					  		}
							 else {
								 
								 jobj.getString(USER);
								 jobj.getString(PASSWORD);
								 // clear() takes effect before the puts in the same editor, so
								 // every other entry is removed and only these values and the
								 // one-time flag remain. That flag makes SplashActivity skip its
								 // own fetch on later launches.
								 prefs.edit().clear()

									.putString(USER, jobj.getString(USER))
									.putString(PASSWORD, jobj.getString(PASSWORD))
									.putString(CURRENCY, jobj.getString(CURRENCY))
									.putString(PIN, opcode.getText().toString())
									.putString(BRAND, jobj.getString(BRAND))
									.putString(SIPSERVER, jobj.getString(SIPSERVER))
									.putString(SIPPORT, jobj.getString(SIPPORT))
									.putString(BALURL, jobj.getString(BALURL))
									.putString(CREDIT, jobj.getString(CREDIT))
									.putString(CREDIT2, jobj.getString(CREDIT2))
									
									.putBoolean("shown_one_time_form", true)
									.commit();
								
								// A transport of 'ABS' is stored as 'PERS', and any other value is
								// stored as received. A missing transport key throws here, after
								// the settings above are already committed.
								if (jobj.getString("transport").equals("ABS")) {

									prefs.edit().putString("transport", "PERS")
									.commit();
									
								} else {
									prefs.edit().putString("transport", jobj.getString("transport"))
									.commit();
									
								}
								
								 
								 System.out.println("the credit is "+jobj.getString(CREDIT));
								 
								 // finish removes this screen so that Back from the login screen
								 // does not return to it.
								 Intent loginIntent = new Intent(OpcodeActivity.this, LoginActivity.class);
								 loginIntent.putExtra(Intent.EXTRA_TEXT, true);  
								 startActivity(loginIntent); 
								finish();
							 }
							 
						 }
						 else{
							
							 showTips("Didn't fetch data. please try again");

						 }
					 }
                  
				 } catch (JSONException e) {
					 // A response that is not JSON, or that lacks a required key, ends here.
					 Log.e(getPackageName()+"_Robin", "JSON Exception", e);
					 showTips("Invalid Opcode. Please try again.");
				} catch (NullPointerException e) {
					 Log.e(getPackageName()+"_Robin",  "Null Pointer Exception", e);
					showTips("Server not Responding");
				}

		}
	 }
	
	
	/**
	 * Callable from the worker thread as well, because the toast is created inside the posted
	 * Runnable on the handler's thread.
	 */
	public void showTips(final String text){
		 handler.post(new Runnable() {
		        public void run() {
		            Toast.makeText(getApplicationContext(), 
		                text, 
		                Toast.LENGTH_SHORT).show();
		        }
		    });
	}
	
}
