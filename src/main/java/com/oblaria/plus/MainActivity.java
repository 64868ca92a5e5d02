/*
 * Launcher activity that puts the home WebFrag into content_frame under the "home" tag, wires the
 * three menu rows to onClick and starts the background news check. The webFrag field is shared by
 * onClick, showHome and onBackPressed, and onCreate always sets it before any menu click can
 * arrive. An intent with the takeMeToAlert action opens AlertActivity, whether it starts the
 * activity or reaches one that is already running. Back goes to the home screen first, then back
 * through the web history, and only then to the default behaviour.
 */
package com.oblaria.plus;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.oblaria.plus.alert.AlertActivity;
import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.model.NewStatus;

/**
 * The launcher: the home web screen in content_frame, the sliding menu beside it (Home, Favorites,
 * Alerts) and, once per news id, the app news.
 */
public class MainActivity extends SherlockFragmentActivity implements View.OnClickListener {

	/**
	 * Seconds between two alert checks, loaded from the alert_preference preference.
	 */
	public static int refreshAlert;
	/**
	 * Intent action that makes openAlerts start AlertActivity. Any other action, or none, leaves
	 * the current screen as it is.
	 */
	static final String TAKE_ME_TO_ALERT = "takeMeToAlert";
	/**
	 * Fieldname of the settings row that keeps the last news id shown. AppCase uses it to mark the
	 * news as seen before a test.
	 */
	static final String NEWS_STATUS = "newsStatus";
	/**
	 * Tag that lets onCreate find the home fragment again after the activity is re-created.
	 */
	private static final String HOME = "home";

	private SlidingMenu slidingMenu;
	private WebFrag webFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// With false, the defaults are written only on the first run, so values the user picked
		// are kept. The read below then finds a value even when the user never opened the
		// settings.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);
		// The stored text is parsed as a number of seconds. A fresh install gets "60", so the
		// value is 60, as startShowsHomeScreen expects.
		refreshAlert = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("alert_preference", "60"));

		// After a restart the home screen, or the screen that stood in its place, comes back by itself.
		webFrag = (WebFrag) getSupportFragmentManager().findFragmentByTag(HOME);
		if (webFrag == null) {
			webFrag = new WebFrag();
			// On a restore the fragment manager re-adds the saved fragments itself, so the
			// fragment is added only on a fresh start.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.content_frame, webFrag, HOME).commit();
			}
		}

		slidingMenu = new SliderMenu(this).init();
		findViewById(R.id.menuHome).setOnClickListener(this);
		findViewById(R.id.menuFavorites).setOnClickListener(this);
		findViewById(R.id.menuAlerts).setOnClickListener(this);

		showNews();
		// This covers a launch with the alert action. onNewIntent covers the case where the
		// activity is already running.
		openAlerts(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openAlerts(intent);
	}

	private void openAlerts(Intent intent) {
		if (TAKE_ME_TO_ALERT.equals(intent.getAction())) {
			startActivity(new Intent(this, AlertActivity.class));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuHome:
			showHome();
			// showHome executes its replace at once, so webFrag is back in content_frame before it
			// loads the home page.
			webFrag.updateUrl(WebFrag.WEB_HOME);
			break;
		case R.id.menuFavorites:
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new FavoriteActivity2.FavoriteFragment2()).commit();
			break;
		case R.id.menuAlerts:
			startActivity(new Intent(this, AlertActivity.class));
			break;
		}
		// The menu closes after every choice, including Alerts, which opens another activity.
		slidingMenu.showContent();
	}

	/**
	 * Puts the home web screen back in content_frame when another screen stands there.
	 */
	private void showHome() {
		FragmentManager fm = getSupportFragmentManager();
		// The check compares object identity with the kept webFrag, so any other fragment in
		// content_frame counts as "another screen".
		if (fm.findFragmentById(R.id.content_frame) != webFrag) {
			fm.beginTransaction().replace(R.id.content_frame, webFrag, HOME).commit();
			fm.executePendingTransactions();
		}
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != webFrag) {
			showHome();
		} else if (webFrag.canGoBack()) {
			webFrag.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Off the UI thread: reads the news status and shows its message when its id is not the one kept
	 * in the settings table, then keeps the new id. Nothing is shown when the news can't be read.
	 */
	private void showNews() {
		// The data source is built from the application context, so the thread holds no reference
		// to the activity through it.
		final InternalDataSource cdb = new InternalDataSource(getApplicationContext());
		new Thread(new Runnable() {
			public void run() {
				final NewStatus news = cdb.getNewStatus();
				if (news == null) {
					return;
				}
				String newsId = String.valueOf(news.getId());
				Cursor setting = cdb.getSetting(NEWS_STATUS);
				// The news counts as seen when a setting row exists and its column 2 equals the id
				// as text. For example, news id 3 with "3" stored means no dialog, while no row at
				// all means the dialog is shown.
				boolean seen = setting.getCount() > 0 && newsId.equals(setting.getString(2));
				setting.close();
				cdb.close();
				if (!seen) {
					// The new id is stored before the dialog is posted, so the next start does not
					// show the same news again, even if this dialog never appears.
					cdb.setSetting(NEWS_STATUS, newsId, null, null, null);
					runOnUiThread(new Runnable() {
						public void run() {
							// The thread can finish after the activity has closed, and a dialog is
							// not shown on a finishing activity.
							if (!isFinishing()) {
								new AlertDialog.Builder(MainActivity.this).setMessage(news.getMsg())
										.setPositiveButton(android.R.string.ok, null).show();
							}
						}
					});
				}
			}
		}).start();
	}

}
