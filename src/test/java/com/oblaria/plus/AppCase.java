/*
 * Base class for the Robolectric tests. Before each test it starts the stub server once, points
 * the JVM's HTTP proxy at it and grants every permission the manifest requests. Subclasses can
 * override newsSeen, and they use waitFor to let background threads finish while the main looper
 * keeps running.
 */
package com.oblaria.plus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.oblaria.plus.database.InternalDataSource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Grants the manifest's permissions as an install would, and points the app's servers at the stub
 * server through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	/**
	 * Static, so one server serves every test in the JVM. Port 0 lets the system pick a free port.
	 */
	static StubServer server;

	@Before
	public void install() throws Exception {
		if (server == null) {
			server = new StubServer(0, Paths.get("stubs"));
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Plain http requests made through the JVM's standard connections go to the stub server,
		// which answers them from the stubs directory.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// The current news id is stored as seen, so MainActivity finds a match and shows no news
		// dialog during the test.
		if (newsSeen()) {
			InternalDataSource cdb = new InternalDataSource(app);
			cdb.setSetting(MainActivity.NEWS_STATUS, String.valueOf(cdb.getNewStatus().getId()), null, null, null);
		}
	}

	/** The news is taken as seen, so that its dialog shows only where a test asks for it. */
	protected boolean newsSeen() {
		return true;
	}

	/** Runs the main looper, while background work goes on, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The check runs at most 500 times with 20 ms sleeps in between, so a test fails after
		// roughly ten seconds plus the looper time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

}
