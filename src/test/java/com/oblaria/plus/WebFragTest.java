/*
 * Robolectric tests of the home web screen's buttons. Before each test MainActivity is started and
 * the WebViewClient is told that the N prediction page for stop 5205 loaded. The tests then check
 * that the favorite and alert buttons show there and hide on the home page, that the star saves
 * and deletes the favorite, and that the map and updateUrl load the expected pages.
 */
package com.oblaria.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.oblaria.plus.database.InternalDataSource;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebFragTest extends AppCase {

	/**
	 * Prediction page URL whose a, r and s parameters give agency sf-muni, route N and stop 5205,
	 * the values expected in the favorite and map checks.
	 */
	static final String PREDICTION = "http://www.nextbus.com/webkit/predsForStop.jsp?a=sf-muni&r=N&d=N__IB1&s=5205";

	MainActivity activity;
	WebView web;
	View star;
	View alert;

	@Before
	public void openPredictionPage() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = (WebView) activity.findViewById(R.id.webView1);
		star = activity.findViewById(R.id.webFavoriteButton);
		alert = activity.findViewById(R.id.webAlertButton);
		assertEquals(View.GONE, star.getVisibility());
		// Calls onLoadResource directly, so the buttons update without a real page load or
		// network.
		shadowOf(web).getWebViewClient().onLoadResource(web, PREDICTION);
	}

	@Test
	public void predictionPageShowsButtonsAndHomeHidesThem() {
		assertEquals(View.VISIBLE, star.getVisibility());
		assertEquals(View.VISIBLE, alert.getVisibility());
		shadowOf(web).getWebViewClient().onLoadResource(web, "file:///android_asset/NextBus.htm");
		assertEquals(View.GONE, star.getVisibility());
		assertEquals(View.GONE, alert.getVisibility());
	}

	@Test
	public void starSavesThenDeletesFavorite() throws Exception {
		star.performClick();
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.fav_conf_edit);
		// The name field starts with the stop id.
		assertEquals("5205", name.getText().toString());
		name.setText("Carl & Cole");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();

		InternalDataSource cdb = new InternalDataSource(activity);
		assertTrue(cdb.isFavoriteSaved("sf-muni", "N", "5205"));
		cdb.open();
		Cursor favorite = cdb.getAllFavorite();
		// The favorite's stop is stored as "name;id" in column 4 of the cursor.
		assertEquals("Carl & Cole;5205", favorite.getString(4));
		favorite.close();
		cdb.close();
		// A saved favorite shows the filled star.
		assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getBackground()).getCreatedFromResId());

		// A second tap on a saved favorite asks to delete it, and confirming the dialog removes it
		// and shows the empty star.
		star.performClick();
		shadowOf(activity.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(cdb.isFavoriteSaved("sf-muni", "N", "5205"));
		assertEquals(android.R.drawable.btn_star, shadowOf(star.getBackground()).getCreatedFromResId());
	}

	@Test
	public void mapButtonLoadsStopMap() {
		activity.findViewById(R.id.webMapButton).performClick();
		// The map URL is built from the agency, route and stop of the prediction page.
		assertEquals("http://www.nextbus.com/googleMap/?a=sf-muni&r=N&s=5205", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void updateUrlLoadsTheGivenPage() {
		((WebFrag) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).updateUrl(PREDICTION);
		assertEquals(PREDICTION, shadowOf(web).getLastLoadedUrl());
	}

}
