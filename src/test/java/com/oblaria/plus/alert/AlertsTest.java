package com.oblaria.plus.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oblaria.plus.AppCase;
import com.oblaria.plus.MainActivity;
import com.oblaria.plus.R;
import com.oblaria.plus.database.InternalDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

public class AlertsTest extends AppCase {

	Context app = RuntimeEnvironment.getApplication();

	List<Map<String, String>> alerts() {
		InternalDataSource cdb = new InternalDataSource(app);
		cdb.open();
		List<Map<String, String>> list = cdb.getAllAlertsList();
		cdb.close();
		return list;
	}

	/** Waits for the alert dialog, picks the minutes on its wheel and presses Set. */
	Map<String, String> setOnWheel(FragmentActivity host, int minutes) throws Exception {
		waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		((WheelView) dialog.findViewById(R.id.mins)).setValue(minutes);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alerts().size());
		Map<String, String> alert = alerts().get(0);
		assertEquals(String.valueOf(minutes), alert.get("wakeTime"));
		assertEquals("1", alert.get("status"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(AlertReceiver.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		return alert;
	}

	@Test
	public void homeAlertButtonSetsAlertFromWheel() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webView1);
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://www.nextbus.com/webkit/predsForStop.jsp?a=sf-muni&r=N&d=N__IB1&s=5205");
		activity.findViewById(R.id.webAlertButton).performClick();
		Map<String, String> alert = setOnWheel(activity, 15);
		assertFalse(activity.isFinishing());
		assertEquals("sf-muni", alert.get("agency"));
		assertEquals("N", alert.get("route"));
		assertEquals("5205", alert.get("stop"));
	}

	@Test
	public void favoriteAlertButtonSetsAlertForThatFavorite() throws Exception {
		new InternalDataSource(app).setFavorite("sf-muni", "38", "Geary;4761", "37.78", "-122.4");
		FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.menuFavorites).performClick();
		waitFor(() -> activity.findViewById(R.id.favoriteExpandableListView) != null
				&& ((ExpandableListView) activity.findViewById(R.id.favoriteExpandableListView)).getExpandableListAdapter() != null);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.favoriteExpandableListView);
		list.performItemClick(list.getChildAt(1), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.favChildAlertButton).performClick();
		Map<String, String> alert = setOnWheel(activity, 7);
		assertEquals("38", alert.get("route"));
		assertEquals("4761", alert.get("stop"));
	}

	@Test
	public void alertThreadWithoutFragmentManagerStartsDialogActivityWithRoute() throws Exception {
		MainActivity caller = Robolectric.buildActivity(MainActivity.class).setup().get();
		new AlertThread(caller, "5205", "N").run();
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(RouteAlertDialog2.class.getName(), started.getComponent().getClassName());
		RouteAlertDialog2 host = Robolectric.buildActivity(RouteAlertDialog2.class, started).setup().get();
		Map<String, String> alert = setOnWheel(host, 20);
		assertTrue(host.isFinishing());
		assertEquals("N", alert.get("route"));
		assertEquals("5205", alert.get("stop"));
	}

	@Test
	public void supportDialogSetsAlertFromSpinner() throws Exception {
		Intent intent = new Intent(app, RouteAlertDialogSupport.class).putExtra("agencyId", "sf-muni")
				.putExtra("stopId", "5205").putExtra("routeid", "N").putExtra("lat", "37.7").putExtra("lng", "-122.4");
		RouteAlertDialogSupport host = Robolectric.buildActivity(RouteAlertDialogSupport.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop: 5205", ((TextView) dialog.findViewById(R.id.routedialogbuslable1)).getText().toString());
		assertEquals("Route: N", ((TextView) dialog.findViewById(R.id.routedialogbuslable2)).getText().toString());
		((Spinner) dialog.findViewById(R.id.routedialogspinner2)).setSelection(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());
		Map<String, String> alert = alerts().get(0);
		assertEquals("15", alert.get("wakeTime"));
		assertEquals("sf-muni", alert.get("agency"));
	}

	@Test
	public void dialogScreensKeepOneDialogAfterRestartAndCloseOnCancel() throws Exception {
		Intent wheel = new Intent(app, RouteAlertDialog2.class).putExtra("stopId", "5205").putExtra("routeid", "N");
		Intent spinner = new Intent(app, RouteAlertDialogSupport.class).putExtra("stopId", "5205").putExtra("routeid", "N");
		for (Intent intent : new Intent[] { wheel, spinner }) {
			ActivityController<? extends FragmentActivity> controller = intent == wheel
					? Robolectric.buildActivity(RouteAlertDialog2.class, intent).setup()
					: Robolectric.buildActivity(RouteAlertDialogSupport.class, intent).setup();
			controller.recreate();
			shadowOf(Looper.getMainLooper()).idle();
			int dialogs = 0;
			for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
				dialogs += fragment instanceof DialogFragment ? 1 : 0;
			}
			assertEquals(1, dialogs);
			DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
			((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(controller.get().isFinishing());
		}
		assertEquals(0, alerts().size());
	}

	FragmentActivity openAlerts(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			new SetAlertThread(app, "sf-muni", "stop" + i, "R" + i, "37.7", "-122.4", 10).run();
		}
		FragmentActivity activity = Robolectric.buildActivity(AlertActivity.class).setup().get();
		waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null
				&& ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount() > count);
		return activity;
	}

	@Test
	public void alertsScreenTogglesAlertOffAndOn() throws Exception {
		FragmentActivity activity = openAlerts(1);
		assertEquals("Alerts", ((TextView) activity.findViewById(R.id.routelist_header)).getText().toString());
		assertEquals("R0", ((TextView) activity.findViewById(R.id.alertBus)).getText().toString());
		assertEquals("stop0", ((TextView) activity.findViewById(R.id.alertStop)).getText().toString());
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.alertToggle);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("0", alerts().get(0).get("status"));
		assertEquals("Alert will be removed on next check ", ShadowToast.getTextOfLatestToast());
		toggle.performClick();
		assertEquals("1", alerts().get(0).get("status"));
	}

	@Test
	public void scrollingRecycledRowsWritesNoStatus() throws Exception {
		for (int i = 0; i < 30; i += 2) {
			new SetAlertThread(app, "sf-muni", "off" + i, "R", "37.7", "-122.4", 10).run();
		}
		InternalDataSource cdb = new InternalDataSource(app);
		cdb.openWrite();
		for (Map<String, String> alert : alerts()) {
			cdb.disableAlert(alert.get("_id"));
		}
		cdb.close();
		FragmentActivity activity = openAlerts(15);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int position = 0; position < list.getAdapter().getCount(); position += 3) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Map<String, String> alert : alerts()) {
			assertEquals(alert.get("stop"), alert.get("stop").startsWith("off") ? "0" : "1", alert.get("status"));
		}
	}

	@Test
	public void noAlertsShowsEmptyText() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(AlertActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getEmptyView().isShown());
		assertTrue(((TextView) list.getEmptyView()).getText().toString().startsWith("No Alerts"));
	}

}
