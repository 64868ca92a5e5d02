/*
 * Robolectric tests of the favorites list. Each test saves favorites with InternalDataSource,
 * opens the list from the menu and waits until its adapter or its empty text is set. Group views
 * are found at list child n + 1, because the first child is a header. Expanding a group fetches
 * live times off the UI thread from the stub server or a local HttpServer. The tests check rename,
 * delete, scrolling and reload through the list's own views and dialogs.
 */
package com.oblaria.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.database.InternalDataSourceTest;
import com.oblaria.plus.loader.FavoriteLoader2;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


public class FavoritesTest extends AppCase {

	FragmentActivity activity;
	ExpandableListView list;

	/** Saves the favorites through the app's own call, then opens Favorites from the menu. */
	void openFavorites(String... favorites) throws Exception {
		// The favorites come in groups of four: agency, route, stop as "name;id" and lat. lng is
		// always "-122.4". A length that is not a multiple of four throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < favorites.length; i += 4) {
			new InternalDataSource(RuntimeEnvironment.getApplication()).setFavorite(favorites[i], favorites[i + 1], favorites[i + 2], favorites[i + 3], "-122.4");
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.menuFavorites).performClick();
		awaitList();
	}

	void awaitList() throws Exception {
		waitFor(() -> {
			list = (ExpandableListView) activity.findViewById(R.id.favoriteExpandableListView);
			TextView empty = (TextView) activity.findViewById(R.id.favoriteExpandableTextEmpty);
			// The list is ready when it exists and either has an adapter or shows empty text. For
			// example, with no favorites the adapter stays null and "No Favorites…" ends the wait.
			return list != null && (list.getExpandableListAdapter() != null || empty.getText().length() > 0);
		});
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Minutes to the next bus of route N at Carl & Cole, which runs every 10 minutes all day. */
	static String nextBusN() {
		// Takes the first space-separated token of the expected arrival string.
		return InternalDataSourceTest.everyTenMinutes().split(" ")[0];
	}

	View group(int position) {
		shadowOf(activity.getMainLooper()).idle();
		// Child 0 of the list is its header, so group n is child n + 1.
		return list.getChildAt(position + 1);
	}

	boolean longPress(int position) {
		shadowOf(activity.getMainLooper()).idle();
		// Calls the listener with the raw list position, so 0 is the header and 1 is the first
		// group.
		return list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
	}

	/** Expands the group and waits for its times, which are fetched off the UI thread. */
	void expand(int position) throws Exception {
		list.performItemClick(group(position), position + 1, 0);
		// The times row appears before its text is set, so the wait needs both the view and
		// non-empty bus text.
		waitFor(() -> activity.findViewById(R.id.favChildBusText) != null && text(R.id.favChildBusText).length() > 0);
	}

	@Test
	public void expandingGroupShowsLiveTimesAndRefreshFetchesAgain() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76");
		assertEquals("Favorites", text(R.id.routelist_header));
		assertEquals("N at Carl & Cole", ((TextView) group(0).findViewById(R.id.favGroupCheckedText)).getText().toString());

		String before = nextBusN();
		expand(0);
		// The minute can roll over while the times load, so the expected values are taken just
		// before and just after expand, and either is accepted. For example, "3" before and "2"
		// after.
		String after = nextBusN();
		assertEquals("N", text(R.id.favChildRouteText));
		assertEquals("Inbound to Downtown", text(R.id.favChildDirectionText));
		assertEquals("Carl St & Cole St", text(R.id.favChildStopText));
		String bus = text(R.id.favChildBusText);
		assertTrue(bus, bus.equals(before) || bus.equals(after));
		assertTrue(text(R.id.favChildLastUpdate).startsWith("Last updated"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favChildBusMin).getVisibility());

		((TextView) activity.findViewById(R.id.favChildBusText)).setText("");
		activity.findViewById(R.id.favChildRefreshButton).performClick();
		waitFor(() -> text(R.id.favChildBusText).length() > 0);
	}

	@Test
	public void expandingGroupLeavesUiThreadFreeWhileTimesLoad() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76");
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				// The handler blocks for up to three seconds until the test releases it.
				release.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			answered.set(true);
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		slow.start();
		// The times request now goes to the slow server. The next @Before points the proxy back at
		// the stub server.
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		list.performItemClick(group(0), 1, 0);
		shadowOf(activity.getMainLooper()).idle();
		// If the fetch ran on the UI thread, idle would block until the handler answered and
		// answered would already be true.
		assertFalse(answered.get());
		release.countDown();
		waitFor(answered::get);
		slow.stop(0);
	}

	@Test
	public void scrollingLongListShowsEachGroup() throws Exception {
		// 30 favorites named "Stop 0" to "Stop 29", each with its own id and latitude, so each one
		// is a separate row.
		String[] favorites = new String[30 * 4];
		for (int i = 0; i < 30; i++) {
			favorites[4 * i] = "sf-muni";
			favorites[4 * i + 1] = "N";
			favorites[4 * i + 2] = "Stop " + i + ";" + i;
			favorites[4 * i + 3] = "37." + (10 + i);
		}
		openFavorites(favorites);
		for (int step = 0; step < 20; step++) {
			// 20 scrolls of 100 px move the list by 2000 px.
			list.scrollListBy(100);
			shadowOf(activity.getMainLooper()).idle();
		}
		assertTrue(list.getFirstVisiblePosition() > 10);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.favGroupCheckedText);
			// The header shifts each row by one. For example, with first visible position 12,
			// child 0 shows "N at Stop 11".
			assertEquals("N at Stop " + (list.getFirstVisiblePosition() + i - 1), name.getText().toString());
		}
	}

	@Test
	public void routeWithoutServiceShowsNoBus() throws Exception {
		openFavorites("actransit", "800", "Broadway;5678", "37.80");
		expand(0);
		// With no bus, the minutes label and the alert button are INVISIBLE rather than GONE, so
		// the row keeps its layout.
		assertEquals("No Bus", text(R.id.favChildBusText));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.favChildBusMin).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.favChildAlertButton).getVisibility());
	}

	@Test
	public void noFavoritesShowsEmptyText() throws Exception {
		// With no arguments the save loop does nothing and the table has no favorites.
		openFavorites();
		assertTrue(text(R.id.favoriteExpandableTextEmpty).startsWith("No Favorites"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favoriteExpandableTextEmpty).getVisibility());
	}

	@Test
	public void renameFromLongPressUpdatesList() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76", "sf-muni", "38", "Geary;4761", "37.78");
		longPress(1);
		// Item 1 of the long-press menu is used here as rename, and item 2 is used below as
		// delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) rename.findViewById(R.id.fav_conf_edit);
		// The rename field starts with the part of the stop before ';'.
		assertEquals("Carl & Cole", name.getText().toString());
		name.setText("Home stop");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList();
		assertEquals("N at Home stop", ((TextView) group(0).findViewById(R.id.favGroupCheckedText)).getText().toString());
		assertEquals("38 at Geary", ((TextView) group(1).findViewById(R.id.favGroupCheckedText)).getText().toString());
	}

	@Test
	public void deleteFromLongPressAndFromGroupButton() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76", "sf-muni", "38", "Geary;4761", "37.78");
		longPress(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(activity.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("38 at Geary", ((TextView) group(0).findViewById(R.id.favGroupCheckedText)).getText().toString());

		// The group's image button deletes that favorite after its dialog is confirmed.
		group(0).findViewById(R.id.favGroupImageButton1).performClick();
		shadowOf(activity.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList();
		assertTrue(text(R.id.favoriteExpandableTextEmpty).startsWith("No Favorites"));
	}

	@Test
	public void longPressOnHeaderIsIgnoredAndOnTimesRowActsOnItsFavorite() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76");
		assertFalse(longPress(0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		expand(0);
		// After expanding group 0, position 2 is its times row, and a long press there returns
		// true and acts on the same favorite.
		assertTrue(longPress(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("Carl & Cole", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fav_conf_edit)).getText().toString());
	}

	@Test
	public void reloadAfterDeleteDropsTheDeletedFavorite() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76", "sf-muni", "38", "Geary;4761", "37.78");
		FavoriteLoader2 loader = new FavoriteLoader2(activity);
		// loadInBackground is called directly on the test thread and reads the database afresh on
		// each call, without the loader's cache.
		assertEquals(2, loader.loadInBackground().size());
		InternalDataSource cdb = new InternalDataSource(activity);
		// The favorite is looked up by the stop name without its ";id" part.
		int geary = cdb.getFavoriteId("sf-muni", "38", "Geary");
		cdb.openWrite();
		cdb.deleteFromSettings(geary);
		cdb.close();
		assertEquals(1, loader.loadInBackground().size());
	}

	@Test
	public void favoriteActivityAloneListsAndRenames() throws Exception {
		new InternalDataSource(RuntimeEnvironment.getApplication()).setFavorite("sf-muni", "N", "Carl & Cole;5205", "37.76", "-122.4");
		// The activity on its own shows the same list views, so the same ids and positions work.
		activity = Robolectric.buildActivity(FavoriteActivity2.class).setup().get();
		awaitList();
		longPress(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.fav_conf_edit)).setText("Cole");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList();
		assertEquals("N at Cole", ((TextView) group(0).findViewById(R.id.favGroupCheckedText)).getText().toString());
	}

}
