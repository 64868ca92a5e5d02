package com.oblaria.plus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oblaria.plus.AppCase;
import com.oblaria.plus.model.BusInfo;
import com.oblaria.plus.model.NewStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalTime;
import java.util.List;
import java.util.Map;

public class InternalDataSourceTest extends AppCase {

	InternalDataSource cdb = new InternalDataSource(RuntimeEnvironment.getApplication());

	/** Minutes to the next two buses of a route that runs every 10 minutes all day. */
	public static String everyTenMinutes() {
		int wait = (600 - LocalTime.now().toSecondOfDay() % 600) % 600;
		return (wait < 60 ? "Arriving" : String.valueOf(wait / 60)) + " " + (wait + 600) / 60;
	}

	@Test
	public void liveTimesOfKnownStopFollowScheduleAndClock() {
		String before = everyTenMinutes();
		BusInfo info = cdb.getBusTimeFromWebServiceXML("sf-muni", "N", "5205", "37.76", "-122.43");
		String after = everyTenMinutes();
		assertEquals("N", info.getRoute());
		assertEquals("Inbound to Downtown", info.getDirection());
		assertEquals("Carl St & Cole St", info.getStop());
		String times = info.getBusTime1() + " " + info.getBusTime2();
		assertTrue(times, times.equals(before) || times.equals(after));
		assertTrue(info.getLastUpdate().startsWith("Last updated"));
	}

	@Test
	public void unknownStopGivesNullAndRouteOutOfServiceGivesNoText() {
		assertNull(cdb.getBusTimeFromWebServiceXML("sf-muni", "N", "0000", "0", "0"));
		BusInfo info = cdb.getBusTimeFromWebServiceXML("actransit", "800", "5678", "0", "0");
		assertTrue(info.getBusTime1().startsWith("No"));
		assertNull(info.getBusTime2());
	}

	@Test
	public void favoriteListHoldsEachFavoriteAndThrowsOnUnreadableRow() throws Exception {
		cdb.setFavorite("sf-muni", "N", "Carl & Cole;5205", "37.76", "-122.43");
		cdb.open();
		List<Map<String, String>> favorites = cdb.getAllFavoriteList();
		cdb.close();
		assertEquals(1, favorites.size());
		assertEquals("Carl & Cole", favorites.get(0).get("stopName"));
		assertEquals("5205", favorites.get(0).get("stop"));
		assertEquals("N", favorites.get(0).get("route"));
		cdb.setFavorite("sf-muni", "38", "Geary", "37.78", "-122.44");
		cdb.open();
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> cdb.getAllFavoriteList());
		cdb.close();
	}

	@Test
	public void newsStatusReadsIdAndMessage() {
		NewStatus news = cdb.getNewStatus();
		assertEquals(3, news.getId());
		assertEquals("Alerts now keep checking until your bus is close.", news.getMsg());
	}

}
