package com.oblaria.plus.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.oblaria.plus.AppCase;
import com.oblaria.plus.database.InternalDataSource;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import stubserver.StubServer;

public class AlertReceiverTest extends AppCase {

	Context app = RuntimeEnvironment.getApplication();
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	StubServer oneBus;

	/** A stub server whose only bus, route T at stop 9000, comes the given minutes from now. */
	void busIn(int minutes) throws Exception {
		Path data = Files.createTempDirectory("schedule");
		String at = LocalTime.now().plusMinutes(minutes).plusSeconds(30).toString().substring(0, 5);
		Files.write(data.resolve("schedule.csv"), ("test,T,To Town,9000,Test Stop," + at + "," + at + ",60\n").getBytes());
		oneBus = new StubServer(0, data);
		System.setProperty("http.proxyPort", String.valueOf(oneBus.port()));
	}

	@After
	public void stopServer() {
		if (oneBus != null) {
			oneBus.stop();
		}
	}

	/** Stores an alert as the alert dialog does, then fires the alarm that it sets. */
	void setAlertAndFire(String agency, String stop, String route, int minutes) throws Exception {
		new SetAlertThread(app, agency, stop, route, "37.7", "-122.4", minutes).run();
		fire();
	}

	void fire() throws Exception {
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlertReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		shadowOf(alarms).fireAlarm(alarm);
	}

	int storedAlerts() {
		InternalDataSource cdb = new InternalDataSource(app);
		cdb.open();
		int n = cdb.getAllAlertsList().size();
		cdb.close();
		return n;
	}

	@Test
	public void farBusKeepsAlertWithOngoingNotificationAndNextCheck() throws Exception {
		busIn(30);
		long before = System.currentTimeMillis();
		setAlertAndFire("test", "9000", "T", 10);
		waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Bus T at 9000", shadowOf(n).getContentTitle().toString());
		assertTrue(shadowOf(n).getContentText().toString().matches("Alert in (19|20)min"));
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(1, storedAlerts());
		ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
		assertTrue(next.triggerAtTime >= before + 60000);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("takeMeToAlert", tap.getAction());
		assertEquals("com.oblaria.plus.MainActivity", tap.getComponent().getClassName());
	}

	@Test
	public void broadcastStaysOpenUntilTheCheckHasEnded() throws Exception {
		busIn(30);
		new SetAlertThread(app, "test", "9000", "T", "37.7", "-122.4", 10).run();
		AlertReceiver receiver = new AlertReceiver();
		app.registerReceiver(receiver, new IntentFilter("check"));
		app.sendBroadcast(new Intent("check"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowBroadcastReceiver received = Shadow.extract(receiver);
		assertTrue(received.wentAsync());
		ShadowBroadcastPendingResult result = Shadow.extract(received.getOriginalPendingResult());
		waitFor(() -> result.getFuture().isDone());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void closeBusRemovesAlertAndShowsDismissDialog() throws Exception {
		busIn(5);
		setAlertAndFire("test", "9000", "T", 10);
		waitFor(() -> storedAlerts() == 0);
		Intent dismiss = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlertDismissDialog.class.getName(), dismiss.getComponent().getClassName());
		AlertDismissDialog dialog = Robolectric.buildActivity(AlertDismissDialog.class, dismiss).setup().get();
		assertEquals("Your bus:T will be here soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(dialog.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void noServiceOrUnknownStopRemovesAlertWithToast() throws Exception {
		setAlertAndFire("actransit", "5678", "800", 10);
		waitFor(() -> storedAlerts() == 0);
		assertEquals("No Service avaliable for bus: 800", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		setAlertAndFire("actransit", "0000", "51B", 10);
		waitFor(() -> storedAlerts() == 0);
		assertEquals("No Service avaliable for bus: 51B", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disabledAlertIsRemovedWithoutCheck() throws Exception {
		new SetAlertThread(app, "sf-muni", "5205", "N", "37.7", "-122.4", 10).run();
		InternalDataSource cdb = new InternalDataSource(app);
		cdb.openWrite();
		cdb.disableAlert(cdb.getAllAlertsList().get(0).get("_id"));
		cdb.close();
		fire();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, storedAlerts());
		assertEquals(null, ShadowToast.getLatestToast());
	}

}
