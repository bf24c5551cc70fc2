/*
 * Drives the list adapters directly, with no network involved. The venues helper builds fake
 * entries and name renders a fresh row to read its title. Each test checks the row count as
 * headers plus venues plus an optional load-more row. It also checks which row, once rendered,
 * creates the search bar or the load-more view.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdapterTest extends TicketkaTestCase {

	/**
	 * Entry i is named "Venue i", and every entry ends with 1500, which the first test expects to
	 * be shown as "1.5 km".
	 */
	static List<RestauraceParser.Entry> venues(int n) {
		List<RestauraceParser.Entry> list = new ArrayList<RestauraceParser.Entry>();
		for (int i = 0; i < n; i++) list.add(new RestauraceParser.Entry(0, i, "Venue " + i, null, null, null, null, null, null, 0, 0, 1500));
		return list;
	}

	static String name(android.widget.BaseAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, null).findViewById(R.id.nazev)).getText().toString();
	}

	/**
	 * With 3 of 5 venues the count is 2 headers + 3 venues + 1 load-more row = 6. With 3 of 3 it
	 * is 5. An empty list with a total of 1500 gives only the 2 headers. The search bar and the
	 * load-more view stay null until rows 0 and 5 are rendered.
	 */
	@Test
	public void venueRowsFollowTwoHeadersAndTheLoadMoreRowOnlyWhileSomeAreMissing() {
		RestauraceUnsignedActivity owner = Robolectric.buildActivity(RestauraceUnsignedActivity.class).setup().get();
		RestauraceAdapter adapter = new RestauraceAdapter(venues(3), owner, 5);
		assertEquals(6, adapter.getCount());
		adapter.getView(0, null, null);
		assertNotNull(adapter.searchBar);
		assertEquals("Venue 0", name(adapter, 2));
		assertEquals("vzdálenost 1.5 km", ((TextView) adapter.getView(4, null, null).findViewById(R.id.vzdalenost)).getText().toString());
		assertNull(adapter.loadingMore);
		adapter.getView(5, null, null);
		assertNotNull(adapter.loadingMore);
		assertEquals(5, new RestauraceAdapter(venues(3), owner, 3).getCount());
		assertEquals(2, new RestauraceAdapter(venues(0), owner, 1500).getCount());
	}

	/**
	 * The extra true argument puts the adapter in food mode: row 1 rather than row 0 creates the
	 * search bar, and names get " (FOOD)". The contest adapter has one header, so 2 of 2 venues
	 * give 3 rows.
	 */
	@Test
	public void foodModeStartsWithTheSloganAndTheContestListWithOneHeader() {
		FoodActivity food = Robolectric.buildActivity(FoodActivity.class).setup().get();
		RestauraceAdapter adapter = new RestauraceAdapter(venues(2), food, 2, true);
		adapter.getView(0, null, null);
		assertNull(adapter.searchBar);
		adapter.getView(1, null, null);
		assertNotNull(adapter.searchBar);
		assertEquals("Venue 1 (FOOD)", name(adapter, 3));

		TabActivity tabs = logIn();
		SoutezFragment soutez = (SoutezFragment) tabs.getSupportFragmentManager().findFragmentByTag("soutez");
		SoutezAdapter contest = new SoutezAdapter(venues(2), soutez, 2);
		assertEquals(3, contest.getCount());
		assertEquals("Venue 1", name(contest, 2));
	}
}
