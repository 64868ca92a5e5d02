package com.oblaria.plus;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


public class FavoritesTest extends AppCase {

	FragmentActivity activity;
	ExpandableListView list;

	/** Saves the favorites through the app's own call, then opens Favorites from the menu. */
	void openFavorites(String... favorites) throws Exception {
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
			return list != null && (list.getExpandableListAdapter() != null || empty.getText().length() > 0);
		});
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Minutes to the next bus of route N at Carl & Cole, which runs every 10 minutes all day. */
	static String nextBusN() {
		return InternalDataSourceTest.everyTenMinutes().split(" ")[0];
	}

	View group(int position) {
		shadowOf(activity.getMainLooper()).idle();
		return list.getChildAt(position + 1);
	}

	void longPress(int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, group(position), position + 1, 0);
	}

	@Test
	public void expandingGroupShowsLiveTimesAndRefreshFetchesAgain() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76");
		assertEquals("Favorites", text(R.id.routelist_header));
		assertEquals("N at Carl & Cole", ((TextView) group(0).findViewById(R.id.favGroupCheckedText)).getText().toString());

		String before = nextBusN();
		list.performItemClick(group(0), 1, 0);
		shadowOf(activity.getMainLooper()).idle();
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
		assertTrue(text(R.id.favChildBusText).length() > 0);
	}

	@Test
	public void routeWithoutServiceShowsNoBus() throws Exception {
		openFavorites("actransit", "800", "Broadway;5678", "37.80");
		list.performItemClick(group(0), 1, 0);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("No Bus", text(R.id.favChildBusText));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.favChildBusMin).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.favChildAlertButton).getVisibility());
	}

	@Test
	public void noFavoritesShowsEmptyText() throws Exception {
		openFavorites();
		assertTrue(text(R.id.favoriteExpandableTextEmpty).startsWith("No Favorites"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favoriteExpandableTextEmpty).getVisibility());
	}

	@Test
	public void renameFromLongPressUpdatesList() throws Exception {
		openFavorites("sf-muni", "N", "Carl & Cole;5205", "37.76", "sf-muni", "38", "Geary;4761", "37.78");
		longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) rename.findViewById(R.id.fav_conf_edit);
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
		longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(activity.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("38 at Geary", ((TextView) group(0).findViewById(R.id.favGroupCheckedText)).getText().toString());

		group(0).findViewById(R.id.favGroupImageButton1).performClick();
		shadowOf(activity.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList();
		assertTrue(text(R.id.favoriteExpandableTextEmpty).startsWith("No Favorites"));
	}

	@Test
	public void favoriteActivityAloneListsAndRenames() throws Exception {
		new InternalDataSource(RuntimeEnvironment.getApplication()).setFavorite("sf-muni", "N", "Carl & Cole;5205", "37.76", "-122.4");
		activity = Robolectric.buildActivity(FavoriteActivity2.class).setup().get();
		awaitList();
		longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.fav_conf_edit)).setText("Cole");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList();
		assertEquals("N at Cole", ((TextView) group(0).findViewById(R.id.favGroupCheckedText)).getText().toString());
	}

}
