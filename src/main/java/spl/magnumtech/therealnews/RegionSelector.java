package spl.magnumtech.therealnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.support.UserEmailFetcher;

/**
 * Lets the user pick one news region, saves its code, registers the device with GCM and the
 * server, then opens NewsSelector. Each step starts only after the previous one finishes or the
 * user confirms it.
 */
public class RegionSelector extends Activity
{
	
		// Variables for getting the news region value from shared preferences
		public static final String MyPREFERENCES = "NewsPrefs";
		/**
		 * These key names and the "NewsPrefs" file name are also declared in ShowRegions. Both
		 * classes must use the same strings to refer to the same stored values.
		 */
		public static final String DEFAULTSTARTUPURL = "defaultNewsURLVal";
		public static final String NEWSDEFAULTURL = "newsURLVal";
		public static final String NEWSREGIONVALUE = "newsRegVal";
		public static final String NEWSREGID = "newsregKey";
		public static final String DEFAULTINDEX = "indexNumber";
		public static final String NewsUpdateKey = "updateVal";
		
		// All variables related with Google GCM
		private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
		GoogleCloudMessaging gcm;
		AsyncTask<Void, Void, Void> mRegisterTask;
		String regid;
		TextView mDisplay;
		String regId = "";
		int pFlag=0;
		
		// Variables related to sending the region value to the users database on the server
		String regionVal;
		private static final String address = "http://bulletin-portal.example/wp/wp-admin/admin-ajax.php";
		
		// Region name selected by the user
		private String regionPref = "";
		
		// Shared Preferences Variable
		SharedPreferences sharedpreferences;

		// RadioButtons
		private RadioButton rbRegion;
		private RadioGroup rbGroupRegions;
		private Button btnRegister;
		private String regionToSendFirst =  "";
		private String indexValue;
		private ProgressDialog pDialog;
		
		// user_pref variable
		SharedPreferences settings;
		
		//URL Array for Category value
		String[] url_array_category;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.region_selector);
		
		// Allow network access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		rbGroupRegions = (RadioGroup) findViewById(R.id.grup1);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		
		// To get the data from Shared Preferences
		sharedpreferences = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		
		btnRegister.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View arg0) 
			{
				// To get the currently selected RadioButton
				int selectedId = rbGroupRegions.getCheckedRadioButtonId();
				rbRegion = (RadioButton) findViewById(selectedId);
				
				// To get the region name from the respective radio button; none when no button is checked
				regionPref = rbRegion == null ? "" : rbRegion.getText().toString();
				
				// Stays 0 when no button is checked, or the label matches none of the eleven labels
				// below. The switch then only logs, so nothing is stored and no registration starts.
				int defaultVal = 0;
				
				// Labels must match the radio button text exactly, space included. For example,
				// "MH 04" gives 1, which the switch turns into "mh04".
				if(!regionPref.equals(""))
				{
					if(regionPref.equals("MH 04"))
					{
						defaultVal = 1;
					}
					else if(regionPref.equals("MH 05"))
					{
						defaultVal = 2;
					}
					else if(regionPref.equals("MH 06"))
					{
						defaultVal = 3;
					}
					else if(regionPref.equals("MH 14"))
					{
						defaultVal = 4;
					}
					else if(regionPref.equals("MH 48"))
					{
						defaultVal = 5;
					}
					else if(regionPref.equals("MH 43"))
					{
						defaultVal = 6;
					}
					else if(regionPref.equals("MH 01"))
					{
						defaultVal = 7;
					}
					else if(regionPref.equals("MH 02"))
					{
						defaultVal = 8;
					}
					else if(regionPref.equals("MH 03"))
					{
						defaultVal = 9;
					}
					else if(regionPref.equals("MH 31"))
					{
						defaultVal = 10;
					}
					else if(regionPref.equals("MH 32"))
					{
						defaultVal = 11;
					}
				}
					// Each case sets regionToSendFirst before calling storeRegionInPref, because
					// storeRegionInPref and, later, registerOnMagnumService both read that field.
					switch(defaultVal)
					{
						case(1) : 
							regionToSendFirst = "mh04";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(2) :
							regionToSendFirst = "mh05";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(3) : 
							regionToSendFirst = "mh06";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(4) : 
							regionToSendFirst = "mh14";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(5) :
							regionToSendFirst = "mh48";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(6) : 
							regionToSendFirst = "mh43";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(7) :
							regionToSendFirst = "mh01";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(8) : 
							regionToSendFirst = "mh02";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(9) :
							regionToSendFirst = "mh03";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(10) : 
							regionToSendFirst = "mh31";
							storeRegionInPref(regionToSendFirst);
							break;
							
						case(11) :
							regionToSendFirst = "mh32";
							storeRegionInPref(regionToSendFirst);
							break;
							
						default :
							Log.e("SharedPref Error", "Phew! Something went wrong!");
					}
					
				}
		});
	}

	/**
	 * Saves regionToSendFirst under NEWSREGIONVALUE and then shows the push prompt. commit()
	 * writes synchronously, so the value is stored before the prompt appears.
	 */
	private void storeRegionInPref(String regionCode)
	{
		SharedPreferences settings = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(NEWSREGIONVALUE, regionToSendFirst);
		editor.commit();
		Log.d("TAG", "STORED");
		Log.d("FROM STORE REGION", ""+regionToSendFirst);
		showPopup();
	}
	

	// After selecting the region for News Alerts, show the popup to the user and then register the device
	protected void showPopup()
	{
		// Registration begins only from the Okay button. Until the user taps it, no GCM or server
		// call is made.
		new AlertDialog.Builder(this).setTitle("Enabling Push Notifications")
					.setIcon(R.drawable.ic_launcher)
					.setMessage("Your device will now register for push notifications.")
					.setPositiveButton("Okay", new DialogInterface.OnClickListener()
					{
						// Register the phone on click
						public void onClick(DialogInterface dialog, int which) 
						{
							// Register device on the server and send Push Notifications
							registerMyDevice();
						}
					}).show();
	}

	
	
	// Register on the service database after device is registered on GCM
	public void registerOnMagnumService() throws IOException
	{
		// To get email of the Phone
		UserEmailFetcher uef = new UserEmailFetcher();
		String userEmailId = uef.getEmail(getApplicationContext());
		
		// Called from doInBackground after regid is set, so the POST runs off the main thread and
		// carries the GCM id. It sends action, regId, email and regionkey as form fields.
		List<NameValuePair> mParameters = new ArrayList<NameValuePair>();
		mParameters.add(new BasicNameValuePair("action", "mn_register_gcm"));
		mParameters.add(new BasicNameValuePair("regId", regid));
		mParameters.add(new BasicNameValuePair("email", userEmailId));
		mParameters.add(new BasicNameValuePair("regionkey", regionToSendFirst));
		
		Log.e("Reg ID : ", ""+regid);
		Log.e("Email : ", ""+userEmailId);
		Log.e("Region Key : ", ""+regionToSendFirst);
		
		// A failure, such as an unreachable server, is logged and passed on to the caller.
		try
		{
			HttpClient mHttpClient = new DefaultHttpClient();
			HttpPost mHttpPost = new HttpPost(address);
			mHttpPost.setEntity(new UrlEncodedFormEntity(mParameters));
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);
			Log.i("HTTP Response", ""+mHttpResponse.toString());
		}
		catch(Exception ee)
		{
			Log.e("SERVICE EXCEPTION", ""+ee);
			throw ee;
		}
	}
	// Registering Google Cloud Messaging Service
	public void registerMyDevice()
	{
		// Runs GCM registration and the server POST on a background thread. The progress dialog is
		// shown before the work starts and is dismissed in endThis, or on failure in onPostExecute.
		new AsyncTask<Void, Void, String>()
		{
			protected void onPreExecute()
			{
				pDialog = new ProgressDialog(RegionSelector.this);
				pDialog.setMessage("Registering your phone push notifications");
				pDialog.show();
			}
			protected String doInBackground(Void... params)
			{
				String msg = "";
				
				try
				{
					// The GCM instance is created once and reused for later registrations from
					// this activity.
					if (gcm == null)
					{
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					
					// Registered with Project Number
					regid = gcm.register(PROJECT_NUMBER);
					msg = "Device registered, registration ID= " + regid;
					Log.i("GCM", msg);
					
					List<NameValuePair> nameVal = new ArrayList<NameValuePair>();
					nameVal.add(new BasicNameValuePair("action", "mn_register_gcm"));
					nameVal.add(new BasicNameValuePair("regId", regid));
					
					// Register the device on the service
					try
					{
						registerOnMagnumService();
					}
					catch(Exception ee)
					{
						Log.e("SERVICE EXCEPTION", ""+ee);
						msg = "Error :" + ee.getMessage();
					}
				}
				catch (IOException ex)
				{
					// On failure the server POST is skipped. onPostExecute still runs.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
			
			// Runs on the main thread after both success and failure. A failure stores nothing and
			// shows msg, so the user can register again; on success regid is saved under NEWSREGID.
			protected void onPostExecute(String msg)
			{
				if (msg.startsWith("Error :"))
				{
					pDialog.dismiss();
					Toast.makeText(RegionSelector.this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString(NEWSREGID, regid);
				editor.commit();
				
				endThis();
			}
		}.execute(null, null, null);
	}

	
	/**
	 * pDialog is created in onPreExecute, so this must only run after registerMyDevice has
	 * started. Dismissing it first keeps the progress dialog from staying behind the thank-you
	 * dialog.
	 */
	protected void endThis()
	{
		Log.d("FINISH", "HERE");
		
		pDialog.dismiss();
		
		new AlertDialog.Builder(this).setTitle("Thank you!")
										.setIcon(R.drawable.ic_launcher)
										.setMessage("Thank you for registering your device for at Daily Bulletin. \nNow you'll receive news for selected region!")
										.setPositiveButton("Okay", new DialogInterface.OnClickListener() 
											{
												public void onClick(DialogInterface dialog, int which) 
												{
													// put the value of NewsUpdateKey to yes in refresh news shared preferences
													settings = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
													
													// NewsUpdateKey is set to "yes" with a synchronous
													// commit before NewsSelector starts, so the value is
													// in place when that activity opens.
													settings.edit().putString(NewsUpdateKey, "yes").commit();
													
													// Start the new activity from here
													Intent mainIntent = new Intent(RegionSelector.this, NewsSelector.class);
													RegionSelector.this.startActivity(mainIntent);
													// Finishing removes this screen, so Back from
													// NewsSelector does not return to region selection.
													RegionSelector.this.finish();
												}
											}).show();
	}
}
