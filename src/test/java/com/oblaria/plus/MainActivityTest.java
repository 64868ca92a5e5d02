package com.oblaria.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppCase {

	@Test
	public void startShowsHomeScreen() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFrag);
		WebView web = (WebView) activity.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/NextBus.htm", shadowOf(web).getLastLoadedUrl());
		assertEquals(60, MainActivity.refreshAlert);
	}

}
