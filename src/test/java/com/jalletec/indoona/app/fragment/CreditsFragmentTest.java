/*
 * Opens the About row of settings in a ChildActivity and checks that the credits fragment shows
 * the app's version and a licence list. It also checks that the list's project address is a
 * clickable span which, when clicked, starts a VIEW intent for that address.
 */
package com.jalletec.indoona.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ChildActivity;
import com.jalletec.indoona.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreditsFragmentTest {

	@Test
	public void aboutOpensTheLicencesWithWorkingLinks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// An offline config is stored first, so the settings rows can be built without a server.
		Screens.storeOfflineConfig();
		// Settings row 5 must open ChildActivity with CreditsFragment named as its content
		// fragment.
		Intent about = Screens.settingsRow(5);
		assertEquals(CreditsFragment.class.getCanonicalName(), about.getStringExtra(ChildActivity.EXTRA_CONTENT_FRAGMENT));
		ChildActivity credits = Screens.start(about);
		TextView info = (TextView) credits.findViewById(R.id.textInfo);
		TextView licences = (TextView) credits.findViewById(R.id.textLicense);
		assertTrue(info.getText().toString().endsWith("Version " + Indoona.getAppVersionName()));
		assertTrue(licences.getText().toString().contains("Picasso\n- http://square.github.io/picasso/\n- Square, Inc.\n"));

		// The project address in the list opens in the browser.
		Spanned text = (Spanned) licences.getText();
		int at = text.toString().indexOf("http://square.github.io/picasso/");
		// Takes the spans covering the address's first character; exactly one ClickableSpan must
		// be there.
		ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(licences);
		shadowOf(Looper.getMainLooper()).idle();
		Intent browse = shadowOf(app).getNextStartedActivity();
		// Skips any other started activity until a VIEW intent is found.
		while (browse != null && !Intent.ACTION_VIEW.equals(browse.getAction()))
			browse = shadowOf(app).getNextStartedActivity();
		assertEquals("http://square.github.io/picasso/", browse.getDataString());
	}
}
