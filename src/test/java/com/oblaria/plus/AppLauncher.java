/*
 * Test run as a start command. It launches MainActivity through the package's launch intent and
 * gives the news dialog time to appear. It then prints every visible text on the screen and in the
 * dialog, and draws the decor view into target/screen.png.
 */
package com.oblaria.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): launches MainActivity as the launcher would, with the stub server
 * behind the proxy setting, prints the texts on the screen and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppCase {

	@Override
	protected boolean newsSeen() {
		return false;
	}

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start, resume and the first layout, so the
		// decor view has a size for the bitmap below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		try {
			// When no dialog appears within the waitFor limit, the timeout is caught and the run
			// carries on without it.
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
		} catch (AssertionError noNews) {
			// the news was seen before, or could not be read
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		printTexts(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		// NATIVE graphics mode makes draw put real pixels in the bitmap, whose size is the decor
		// view's size after layout.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream throws when the target directory does not exist.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/screen.png");
		shadowOf(activity.getMainLooper()).idle();
	}

	private static void printTexts(View view) {
		// Walks the views depth first in child order and prints only text views that are shown and
		// have text.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

}
