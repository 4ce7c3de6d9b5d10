/*
 * Lets the user browse news for any of eleven regions. Each region button calls onClick, which
 * turns the pressed button's id into a lowercase region code and hands it to openCategories; that
 * method starts ShowCategories with the code as the "regionValue" extra. Nothing is written to
 * SharedPreferences here. The codes are the same strings RegionSelector stores: for example, the
 * "MH 04" label there and btnMHFour here both yield "mh04".
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import spl.infojunction.therealnews.R;

public class ShowRegions extends Activity implements View.OnClickListener 
{
	// Intent variable for sending to the category selector activity
	Intent mainIntent;
	// Variables for getting the news region value from shared preferences
	public static final String MyPREFERENCES = "NewsPrefs";
	public static final String DEFAULTSTARTUPURL = "defaultNewsURLVal";
	public static final String NEWSDEFAULTURL = "newsURLVal";
	public static final String NEWSREGIONVALUE = "newsRegVal";
	public static final String NEWSREGID = "newsregKey";
	/**
	 * Holds the code of the most recently pressed button; each click overwrites it before passing
	 * it to openCategories.
	 */
	private String regionToSend = "";
	// For storing and fetching data from SharedPreferences
	SharedPreferences sharedpreferences;
	
	private String indexNumber = "";

	/**
	 * There are eleven buttons, one per region code; each one needs a listener set in onCreate and
	 * a case in onClick, or a tap on it does nothing.
	 */
	private Button btnMHOne, btnMHTwo, btnMHThree, btnMHFour, btnMHFive, btnMHSix, btnMHFourteen;
	private Button btnMHFortyThree, btnMHFortyEight, btnMHThirtyOne, btnMHThirtyTwo;

	// Create object of RegionSelector activity
	RegionSelector selector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_regions);
		
		btnMHOne = (Button) findViewById(R.id.btnMHOne);
		btnMHTwo = (Button) findViewById(R.id.btnMHTwo);
		btnMHThree = (Button) findViewById(R.id.btnMHThree);
		btnMHFour = (Button) findViewById(R.id.btnMHFour);
		btnMHFive = (Button) findViewById(R.id.btnMHFive);
		btnMHSix = (Button) findViewById(R.id.btnMHSix);
		btnMHFourteen = (Button) findViewById(R.id.btnMHFourteen);
		btnMHFortyThree = (Button) findViewById(R.id.btnMHFortyThree);
		btnMHFortyEight = (Button) findViewById(R.id.btnMHFortyEight);
		btnMHThirtyOne = (Button) findViewById(R.id.btnMHThirtyOne);
		btnMHThirtyTwo = (Button) findViewById(R.id.btnMHThirtyTwo);
		
		// Every button shares this activity as its listener, so onClick tells them apart only by
		// view id.
		btnMHOne.setOnClickListener(this);
		btnMHTwo.setOnClickListener(this);
		btnMHThree.setOnClickListener(this);
		btnMHFour.setOnClickListener(this);
		btnMHFive.setOnClickListener(this);
		btnMHSix.setOnClickListener(this);
		btnMHFourteen.setOnClickListener(this);
		btnMHFortyThree.setOnClickListener(this);
		btnMHFortyEight.setOnClickListener(this);
		btnMHThirtyOne.setOnClickListener(this);
		btnMHThirtyTwo.setOnClickListener(this);
		selector = new RegionSelector();
	}
	/**
	 * The region travels only as the "regionValue" extra that ShowCategories reads, and this
	 * activity stays open, so Back returns to the region list.
	 */
	private void openCategories(String regionToSend)
	{
		Log.d("TAG", "STORED");
		Log.d("FROM STORE REGION", ""+regionToSend);
		// This local Intent shadows the mainIntent field, which is never assigned in this class.
		Intent mainIntent = new Intent(ShowRegions.this, ShowCategories.class);
		// Send the region value to this intent
		mainIntent.putExtra("regionValue", regionToSend);
		// Start the new activity from here
		ShowRegions.this.startActivity(mainIntent);
	}
	
	@Override
	public void onClick(View v) 
	{
		// Button ids map to codes by their two-digit number, so btnMHFourteen gives "mh14" and
		// btnMHFortyThree gives "mh43". An id not listed matches no case and opens nothing.
		switch(v.getId())
		{
			case R.id.btnMHOne :
				regionToSend = "mh01";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHTwo :
				regionToSend = "mh02";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHThree :
				regionToSend = "mh03";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHFour :
				regionToSend = "mh04";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHFive :
				regionToSend = "mh05";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHSix :
				regionToSend = "mh06";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHFourteen :
				regionToSend = "mh14";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHThirtyOne :
				regionToSend = "mh31";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHThirtyTwo :
				regionToSend = "mh32";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHFortyThree :
				regionToSend = "mh43";
				openCategories(regionToSend);
				break;
				
			case R.id.btnMHFortyEight :
				regionToSend = "mh48";
				openCategories(regionToSend);
				break;
		}
	}

}
