/*
 * Shows the show_dialog layout under a fixed title about refreshing news; there is no other logic.
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.os.Bundle;

import spl.infojunction.therealnews.R;

public class ShowTutDialog extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_dialog);
		
		setTitle("Tutorial | How to Refresh News");
	}
}
