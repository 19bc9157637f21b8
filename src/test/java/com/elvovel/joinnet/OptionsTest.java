/*
 * Starts JoinNet with a view intent that has no file and checks two options menu items. The
 * privacy item starts a browser view of an http address, and the chooser item stays hidden.
 */
package com.elvovel.joinnet;

import android.content.Intent;
import android.provider.Settings;

import com.zenvirel.joinnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
	@Test
	public void PrivacyOpensTheBrowserAndNoChooserIsOffered() throws Exception
	{
		// The same ANDROID_ID setting Launch makes, put in place before the activity is built.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test");
		JoinNet a = Robolectric.buildActivity(JoinNet.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		// The item goes straight to the handler with no menu shown; the started intent is recorded
		// rather than run.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.privacy));
		Intent Browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Browser.getAction());
		assertEquals("http", Browser.getData().getScheme());
		// The options menu as it opens: made, then prepared.
		RoboMenu Menu = new RoboMenu(a);
		a.onCreateOptionsMenu(Menu);
		a.onPrepareOptionsMenu(Menu);
		assertFalse(Menu.findItem(R.id.chooser).isVisible());
	}
}
