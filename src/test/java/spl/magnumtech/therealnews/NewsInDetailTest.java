package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import spl.infojunction.therealnews.R;

@RunWith(RobolectricTestRunner.class)
public class NewsInDetailTest {

	private static NewsInDetail open(String url) throws Exception {
		NewsTestSupport.serverUp();
		Intent in = new Intent().putExtra("TAG_TITLE", "Heavy rain alert for tonight")
				.putExtra("TAG_CONTENT", "Schools shut tomorrow.")
				.putExtra("TAG_IMG_URL", "http://news.example/wp/thumbs/207.png")
				.putExtra("TAG_SPLIT_DATE", "2024-03-15").putExtra("TAG_SPLIT_TIME", "06:05:00");
		if (url != null) {
			in.putExtra("TAG_URL", url);
		}
		return Robolectric.buildActivity(NewsInDetail.class, in).setup().get();
	}

	private static String share(NewsInDetail detail) {
		detail.findViewById(R.id.btnShareArticle).performClick();
		Intent send = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(NewsInDetail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/** The post's title, text, date, time and server image, share, back. */
	@Test
	public void newsInDetail() throws Exception {
		NewsInDetail detail = open("http://news.example/wp/?p=207");
		assertEquals("Heavy rain alert for tonight", text(detail, R.id.titleOfNews));
		assertEquals("Schools shut tomorrow.", text(detail, R.id.contentOfNews));
		assertEquals("Post Date : 2024-03-15", text(detail, R.id.lblDateText));
		assertEquals("Post Time : 06:05:00", text(detail, R.id.lblTimeText));

		ImageView image = (ImageView) detail.findViewById(R.id.imgOfNews);
		Drawable drawable = image.getDrawable();
		for (int i = 0; i < 100 && !(drawable instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawable = image.getDrawable();
		}
		assertTrue("image not set: " + drawable, drawable instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) drawable).getBitmap().getWidth());

		assertEquals("Heavy rain alert for tonight : http://news.example/wp/?p=207\n\n"
				+ "Download The Real News App : http://app-download.example/get", share(detail));
		detail.findViewById(R.id.btnBack).performClick();
		assertTrue(detail.isFinishing());
	}

	/** The link is shared with its escapes decoded; a caller that sends no link shares an empty link. */
	@Test
	public void shareLink() throws Exception {
		assertTrue(share(open("http://news.example/wp/?s=a%20b+c")).startsWith("Heavy rain alert for tonight : http://news.example/wp/?s=a b c\n"));
		assertTrue(share(open(null)).startsWith("Heavy rain alert for tonight : \n"));
	}
}
