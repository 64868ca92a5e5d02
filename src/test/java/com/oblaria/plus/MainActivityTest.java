/*
 * Robolectric tests of MainActivity: the start screen and its preference, the sliding menu and
 * where each row leads, the order of Back handling, the takeMeToAlert action on both creation and
 * a new intent, and the once-per-id news dialog.
 */
package com.oblaria.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.oblaria.plus.alert.AlertActivity;

import com.oblaria.plus.database.InternalDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppCase {

	/**
	 * The page the home web screen is expected to have loaded after start and after Home.
	 */
	static final String HOME = "file:///android_asset/NextBus.htm";

	@Test
	public void startShowsHomeScreen() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFrag);
		assertEquals(HOME, shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		// With no stored preference, the default "60" is parsed.
		assertEquals(60, MainActivity.refreshAlert);
	}

	@Test
	public void edgeSwipeOpensMenuAndItsItemsLeadToEachScreen() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View menuHome = activity.findViewById(R.id.menuHome);
		assertFalse(menuHome.isShown());
		// A drag from x 5, at the left edge, to x 600 opens the menu and makes its rows shown.
		swipe(activity.findViewById(R.id.content_frame).getRootView(), 5, 600);
		assertTrue(menuHome.isShown());

		activity.findViewById(R.id.menuFavorites).performClick();
		shadowOf(activity.getMainLooper()).idle();
		// onClick closes the menu after the menu item opens Favorites.
		assertFalse(menuHome.isShown());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavoriteActivity2.FavoriteFragment2);

		// Back from Favorites puts the home screen back without finishing the activity.
		activity.onBackPressed();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFrag);
		assertFalse(activity.isFinishing());

		WebView web = (WebView) activity.findViewById(R.id.webView1);
		web.loadUrl("http://www.nextbus.com/webkit/");
		// Home reloads the home page even while another page is open in the web view.
		menuHome.performClick();
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

		activity.findViewById(R.id.menuAlerts).performClick();
		assertEquals(AlertActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void swipe(View root, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		// Moves every 50 px from fromX while x is at most toX. For 5 to 600 that is 12 moves, from
		// 5 to 555, and then the up event at 600.
		for (float x = fromX; x <= toX; x += 50) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 300, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void backGoesBackInWebViewFirst() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView1));
		web.setCanGoBack(true);
		// When the web view can go back, Back calls goBack once and the activity stays.
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web.setCanGoBack(false);
		// When the web view cannot go back and home is showing, Back falls through to the default
		// and finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationActionOpensAlertsScreen() throws Exception {
		// The literal equals MainActivity.TAKE_ME_TO_ALERT.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("takeMeToAlert");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		assertEquals(AlertActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// A second intent with the same action reaches onNewIntent and opens AlertActivity again.
		controller.newIntent(new Intent(intent));
		assertEquals(AlertActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newsIsShownOncePerId() throws Exception {
		// Sets the news id setting to "0", which differs from the stub news id, so the dialog
		// shows on the first start.
		new InternalDataSource(RuntimeEnvironment.getApplication()).setSetting(MainActivity.NEWS_STATUS, "0", null, null, null);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alerts now keep checking until your bus is close.",
				((TextView) news.findViewById(android.R.id.message)).getText().toString());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Gives the news thread time to finish before the looper is idled.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The first start stored the id, so the second start shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

}
