/*
 * Displays one post passed in by intent extras and lets the user share it. onCreate binds the
 * views and loads two typefaces from assets. It then reads the title, content, image URL, date,
 * time and link from the literal "TAG_…" extra keys. It loads the image with Picasso and fills the
 * text views. The decoded link is kept in urlToShare for shareThisArticle, which sends the title
 * and link as plain text through an ACTION_SEND intent.
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.URLDecoder;

import spl.infojunction.therealnews.R;

public class NewsInDetail extends Activity {

    private ImageView backBtn;
    private ImageView shareBtn;
    private TextView newsHeader;
    private TextView newsDesc;
    private TextView newsDate;
    private TextView newsTime;
    private TextView newsURLText;

    private ImageView newsImg;
    private Typeface headerTypeface;
    private Typeface contentTypeface;
    private Typeface unicode_font;
    private String newsTitle;
    private String newsText;
    private String newsImgURL;

    private String newsDateText;
    private String newsTimeText;

    private String newsURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_news_feed);

        backBtn = (ImageView) findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whichever activity started this one.
                finish();
            }
        });

        shareBtn = (ImageView) findViewById(R.id.btnShareArticle);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareThisArticle();
            }
        });

        newsHeader = (TextView) findViewById(R.id.titleOfNews);
        newsDesc = (TextView) findViewById(R.id.contentOfNews);
        newsDate = (TextView) findViewById(R.id.lblDateText);
        newsTime = (TextView) findViewById(R.id.lblTimeText);
        newsURLText = (TextView) findViewById(R.id.newsURL);

        newsImg = (ImageView) findViewById(R.id.imgOfNews);

        headerTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/title_bold.ttf");
        contentTypeface = Typeface.createFromAsset(getAssets(),
                "fonts/content_light.ttf");

        // intent used to get info from previous activity
        Intent intent = getIntent();
        // Any key missing from the bundle yields null for that field.
        newsTitle = intent.getExtras().getString("TAG_TITLE");
        newsText = intent.getExtras().getString("TAG_CONTENT");
        newsImgURL = intent.getExtras().getString("TAG_IMG_URL");
        newsDateText = intent.getExtras().getString("TAG_SPLIT_DATE");
        newsTimeText = intent.getExtras().getString("TAG_SPLIT_TIME");
        newsURL = intent.getExtras().getString("TAG_URL");
        // The "" + prefix turns a null URL into the string "null". Picasso loads the image
        // asynchronously and fills newsImg when it arrives.
        Picasso.with(getApplicationContext()).load("" + newsImgURL)
                .into(newsImg);
        newsHeader.setText(newsTitle);

        try {
            // Turns %XX escapes and '+' back into characters, so "a%20b+c" becomes "a b c". A null
            // URL or a malformed escape throws here; the link is then shared as it came, or empty.
            urlToShare = URLDecoder.decode(newsURL, "UTF-8");
        } catch (Exception e) {
            Log.e("DETAIL", "ERR");
            urlToShare = newsURL == null ? "" : newsURL;
        }
        newsDesc.setText(newsText);
        // A null date or time shows as the text "null" after its label.
        newsDate.setText("Post Date : " + newsDateText);
        newsTime.setText("Post Time : " + newsTimeText);
    }

    /**
     * Set in onCreate before any share tap can call shareThisArticle.
     */
    String urlToShare;

    protected void shareThisArticle() {
        /* Sharing Action */
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The text is the title, " : ", the decoded link, a blank line, and then a fixed download
        // line.
        sendIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        newsTitle
                                + " : "
                                + urlToShare
                                + "\n"
                                + "\n"
                                + "Download The Real News App : http://app-download.example/get");
        sendIntent.setType("text/plain");
        // With ACTION_SEND and a text/plain type, the system offers the apps that accept shared
        // text.
        startActivity(sendIntent);
    }
}
