/*
 * Walks from the restaurant list to a venue's detail and to the two map screens, all with a device
 * position set by fix. The shared helpers open the list at one location and click its first venue
 * row. The tests read detail rows, tap map markers through their balloons, and inspect the intents
 * those balloons start. They also count location listeners to show that each map registers for
 * updates only while resumed.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DetailTest extends TicketkaTestCase {

	/** The restaurants list from the title screen, with the device standing at U Zlatého tygra. */
	static RestauraceUnsignedActivity restaurantsAtVenueOne() {
		RestauraceUnsignedActivity restaurace = fromTitle(R.id.vyhledavacRestauraci, RestauraceUnsignedActivity.class);
		fix(50.064430, 14.395085);
		// The list must hold more than its two header rows, so at least one venue has arrived.
		waitFor(() -> restaurace.list.getAdapter() != null && restaurace.list.getAdapter().getCount() > 2);
		return restaurace;
	}

	/** U Zlatého tygra's detail, opened from the nearest row of that list. */
	static ProvozovnyDetailActivity detailOfVenueOne() {
		RestauraceUnsignedActivity restaurace = restaurantsAtVenueOne();
		// Row 2 is the first venue after the two headers, which is the nearest one.
		clickRow(restaurace.list, 2);
		return next(restaurace, ProvozovnyDetailActivity.class);
	}

	/**
	 * A down event followed 50 ms later by an up event at the same pixel forms the tap the map
	 * view reacts to.
	 */
	static void tap(MapView map, Point at) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
	}

	@Test
	public void venueDetailShowsAddressAndRatings() {
		ProvozovnyDetailActivity detail = detailOfVenueOne();
		ListView list = (ListView) detail.findViewById(R.id.list);
		// The detail has 9 rows in total: the name is in row 0, the street in row 1, and the first
		// rating in row 7.
		waitFor(() -> list.getAdapter().getCount() == 9);
		assertEquals("U Zlatého tygra", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nazev)).getText().toString());
		assertEquals("Husova 17", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.ulice)).getText().toString());
		// A rating's header is the author, then " | ", then a date, so only its start is compared.
		String first = ((TextView) list.getAdapter().getView(7, null, list).findViewById(R.id.jmenoDatum)).getText().toString();
		assertTrue(first, first.startsWith("esvobodova | "));
		assertEquals("Dobré polední menu, rychlá obsluha.", ((TextView) list.getAdapter().getView(7, null, list).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void resultsMapBalloonOpensTheDetailAndSearchesAnotherPlace() {
		RestauraceUnsignedActivity restaurace = restaurantsAtVenueOne();
		// Menu item FIRST + 1 opens the results map.
		clickMenuItem(restaurace, com.actionbarsherlock.view.Menu.FIRST + 1);
		MapaActivity mapa = next(restaurace, MapaActivity.class);
		fix(50.064430, 14.395085);
		waitFor(() -> mapa.mapView.getVisibility() == View.VISIBLE);
		assertEquals(20, mapa.itemizedOverlay.m_overlays.size());

		// Index 19 is the last of the 20 markers. The tapped balloon is then taken as the map
		// view's last child.
		OverlayItem far = mapa.itemizedOverlay.m_overlays.get(19);
		tap(mapa.mapView, mapa.mapView.toPixels(far.getPoint()));
		View balloon = mapa.mapView.getChildAt(mapa.mapView.getChildCount() - 1);
		String shown = ((TextView) balloon.findViewById(R.id.nazev)).getText().toString();
		balloon.performClick();
		Intent toDetail = shadowOf(mapa).getNextStartedActivity();
		assertEquals(ProvozovnyDetailActivity.class.getName(), toDetail.getComponent().getClassName());
		// The detail intent carries the venue index as a string, which points back into the list
		// activity's entries.
		assertEquals(shown, restaurace.mEntries.get(Integer.parseInt(toDetail.getStringExtra("index"))).nazev);

		mapa.searchBar.setText("ostrava");
		mapa.searchBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> mapa.searchedLocation != null && mapa.mapView.getVisibility() == View.VISIBLE);
		assertEquals("Ostrava", mapa.searchedLocation.locality);
		// The E6 latitude is in millionths of a degree, so 49820900 means 49.8209°.
		assertEquals(49820900, mapa.itemizedOverlayCenter.m_overlays.get(0).getPoint().getLatitudeE6());
	}

	@Test
	public void mapsStopFollowingTheDeviceWhenPausedOrClosed() {
		RestauraceUnsignedActivity restaurace = restaurantsAtVenueOne();
		clickMenuItem(restaurace, com.actionbarsherlock.view.Menu.FIRST + 1);
		ActivityController<MapaActivity> results = nextController(restaurace, MapaActivity.class);
		// At least one listener is registered while the results map is open, and none remain after
		// it is destroyed.
		assertTrue(locationListeners() > 0);
		results.pause().stop().destroy();
		assertEquals(0, locationListeners());

		clickRow(restaurace.list, 2);
		ProvozovnyDetailActivity detail = next(restaurace, ProvozovnyDetailActivity.class);
		ListView list = (ListView) detail.findViewById(R.id.list);
		// The button in the detail's address row (row 1) opens the one-venue map.
		list.getAdapter().getView(1, null, list).findViewById(R.id.rowButton).performClick();
		ActivityController<MapaDetailActivity> mapa = nextController(detail, MapaDetailActivity.class);
		fix(50.07, 14.40);
		waitFor(() -> mapa.get().mapView.getVisibility() == View.VISIBLE);
		// Pausing alone already drops every listener, and resuming registers again.
		mapa.pause();
		assertEquals(0, locationListeners());
		mapa.resume();
		assertTrue(locationListeners() > 0);
		mapa.pause().stop().destroy();
		assertEquals(0, locationListeners());
	}

	@Test
	public void oneVenueMapHandsTheAddressToAMapsApp() {
		ProvozovnyDetailActivity detail = detailOfVenueOne();
		ListView list = (ListView) detail.findViewById(R.id.list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.rowButton).performClick();
		MapaDetailActivity mapa = next(detail, MapaDetailActivity.class);
		fix(50.07, 14.40);
		waitFor(() -> mapa.mapView.getVisibility() == View.VISIBLE);

		// The geo URI uses the venue's own coordinates, not the device's position of 50.07, 14.40.
		// Its query is the street, then " - ", then the city.
		tap(mapa.mapView, mapa.mapView.toPixels(mapa.itemizedOverlay.m_overlays.get(0).getPoint()));
		mapa.mapView.getChildAt(mapa.mapView.getChildCount() - 1).performClick();
		Intent geo = shadowOf(mapa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo:50.06443,14.395085?q=Husova 17 - Praha", geo.getData().toString());
	}
}
