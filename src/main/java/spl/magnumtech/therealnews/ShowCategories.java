/*
 * Presents seven category tiles and opens the matching category activity for the region this
 * screen was started with. onCreate reads the region code from the launching intent's
 * "regionValue" extra and wires every tile to this activity's single click handler. onClick then
 * passes that code on to the chosen category screen under the different key "regionValue1". The
 * region is fixed for the activity's lifetime, so every category opened from here shows the same
 * region.
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.bycategory.BusinessNews;
import spl.magnumtech.therealnews.bycategory.EducationalNews;
import spl.magnumtech.therealnews.bycategory.EntertainmentNews;
import spl.magnumtech.therealnews.bycategory.GeneralNews;
import spl.magnumtech.therealnews.bycategory.LifestyleNews;
import spl.magnumtech.therealnews.bycategory.PoliticalNews;
import spl.magnumtech.therealnews.bycategory.SportsNews;

public class ShowCategories extends Activity implements View.OnClickListener
{
	// Intent for opening the selected category
	Intent mainIntent;
	// Variables related to the News region
	private String region;
	private String index;
	
	/**
	 * The tiles are RelativeLayouts rather than buttons; any clickable view works here because
	 * onClick only compares view ids.
	 */
	RelativeLayout btnGeneralNews, btnBusinessNews, btnEducationalNews, btnEntertainmentNews, btnSportsNews, btnLifestyleNews, btnPoliticalNews;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_categories);
		
		btnGeneralNews = (RelativeLayout) findViewById(R.id.btnGeneralNews);
		btnBusinessNews = (RelativeLayout) findViewById(R.id.btnBusinessNews);
		// The layout id is spelled btnEducationaltNews, and the case in onClick must use that
		// exact spelling for the educational tile to respond.
		btnEducationalNews = (RelativeLayout) findViewById(R.id.btnEducationaltNews);
		btnEntertainmentNews = (RelativeLayout) findViewById(R.id.btnEntertainmentNews);
		btnSportsNews = (RelativeLayout) findViewById(R.id.btnSportsNews);
		btnLifestyleNews = (RelativeLayout) findViewById(R.id.btnLifestyle);
		btnPoliticalNews = (RelativeLayout) findViewById(R.id.btnPoliticalNews);
		
		btnGeneralNews.setOnClickListener(this);
		btnBusinessNews.setOnClickListener(this);
		btnEducationalNews.setOnClickListener(this);
		btnEntertainmentNews.setOnClickListener(this);
		btnSportsNews.setOnClickListener(this);
		btnLifestyleNews.setOnClickListener(this);
		btnPoliticalNews.setOnClickListener(this);
		
		// The launching intent must carry extras with a "regionValue" string, as
		// ShowRegions.openCategories supplies; with no extras at all, getExtras() returns null and
		// this line throws.
		region = getIntent().getExtras().getString("regionValue");
		
		Log.v("showCat regions", region);
	}
	@Override
	public void onClick(View v)
	{
		// Dispatches on the clicked view's id; an id not listed starts nothing and leaves
		// mainIntent as it was. For example, a tap on the sports tile starts SportsNews with
		// regionValue1 set to the received code, such as "mh14".
		switch(v.getId())
		{
			case(R.id.btnGeneralNews) :
				
				mainIntent = new Intent(ShowCategories.this, GeneralNews.class);
				// Send the region value to this intent
				mainIntent.putExtra("regionValue1", region);
				ShowCategories.this.startActivity(mainIntent);
				break;
				
			case(R.id.btnPoliticalNews) :
				
				mainIntent = new Intent(ShowCategories.this, PoliticalNews.class);
				// Send the region value to this intent
				mainIntent.putExtra("regionValue1", region);
				ShowCategories.this.startActivity(mainIntent);
				break;
				
			case(R.id.btnSportsNews) :
				
				mainIntent = new Intent(ShowCategories.this, SportsNews.class);
				// Send the region value to this intent
				mainIntent.putExtra("regionValue1", region);
				ShowCategories.this.startActivity(mainIntent);
				break;
				
			case(R.id.btnEntertainmentNews) :
				mainIntent = new Intent(ShowCategories.this, EntertainmentNews.class);
				// Send the region value to this intent
				mainIntent.putExtra("regionValue1", region);
				ShowCategories.this.startActivity(mainIntent);
				break;
				
			case(R.id.btnEducationaltNews) :
				mainIntent = new Intent(ShowCategories.this, EducationalNews.class);
				// Send the region value to this intent
				mainIntent.putExtra("regionValue1", region);
				ShowCategories.this.startActivity(mainIntent);
				break;
				
			case(R.id.btnBusinessNews) :
				mainIntent = new Intent(ShowCategories.this, BusinessNews.class);
				// Send the region value to this intent
				mainIntent.putExtra("regionValue1", region);
				ShowCategories.this.startActivity(mainIntent);
				break;
				
			case(R.id.btnLifestyle) :
				mainIntent = new Intent(ShowCategories.this, LifestyleNews.class);
				// Send the region value to this intent
				mainIntent.putExtra("regionValue1", region);
				ShowCategories.this.startActivity(mainIntent);
				break;
		}
	}
}
