package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.bycategory.BusinessNews;
import spl.magnumtech.therealnews.bycategory.EducationalNews;
import spl.magnumtech.therealnews.bycategory.EntertainmentNews;
import spl.magnumtech.therealnews.bycategory.GeneralNews;
import spl.magnumtech.therealnews.bycategory.LifestyleNews;
import spl.magnumtech.therealnews.bycategory.PoliticalNews;
import spl.magnumtech.therealnews.bycategory.SportsNews;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** Each of the eleven region buttons opens ShowCategories with its region code, which it passes on. */
	@Test
	public void regionButtons() {
		ShowRegions regions = Robolectric.buildActivity(ShowRegions.class).setup().get();
		int[] ids = { R.id.btnMHOne, R.id.btnMHTwo, R.id.btnMHThree, R.id.btnMHFour, R.id.btnMHFive, R.id.btnMHSix,
				R.id.btnMHFourteen, R.id.btnMHThirtyOne, R.id.btnMHThirtyTwo, R.id.btnMHFortyThree, R.id.btnMHFortyEight };
		String[] codes = { "mh01", "mh02", "mh03", "mh04", "mh05", "mh06", "mh14", "mh31", "mh32", "mh43", "mh48" };
		for (int i = 0; i < ids.length; i++) {
			regions.findViewById(ids[i]).performClick();
			Intent next = shadowOf(regions).getNextStartedActivity();
			assertEquals(ShowCategories.class.getName(), next.getComponent().getClassName());
			ShowCategories categories = Robolectric.buildActivity(ShowCategories.class, next).setup().get();
			categories.findViewById(R.id.btnGeneralNews).performClick();
			assertEquals(codes[i], shadowOf(categories).getNextStartedActivity().getStringExtra("regionValue1"));
		}
	}

	/** Each of the seven category tiles opens its category screen with the region as regionValue1. */
	@Test
	public void categoryTiles() {
		ShowCategories categories = Robolectric.buildActivity(ShowCategories.class,
				new Intent().putExtra("regionValue", "mh43")).setup().get();
		int[] ids = { R.id.btnGeneralNews, R.id.btnPoliticalNews, R.id.btnSportsNews, R.id.btnEntertainmentNews,
				R.id.btnEducationaltNews, R.id.btnBusinessNews, R.id.btnLifestyle };
		Class<?>[] screens = { GeneralNews.class, PoliticalNews.class, SportsNews.class, EntertainmentNews.class,
				EducationalNews.class, BusinessNews.class, LifestyleNews.class };
		for (int i = 0; i < ids.length; i++) {
			categories.findViewById(ids[i]).performClick();
			Intent next = shadowOf(categories).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals("mh43", next.getStringExtra("regionValue1"));
		}
	}
}
