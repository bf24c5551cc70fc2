/*
 * Covers the contest tab: opening a venue, collecting a ticket, rating the venue and the
 * once-a-day limit. It also checks that a special ticket type is loaded for another location.
 * openRestaurant waits for the tab's list and clicks a row. It clears earlier started activities
 * so that the next started activity is the new detail.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class SoutezTest extends TicketkaTestCase {

	/** The contest tab's restaurant at the given row, opened from the tabs with the device at U Zlatého tygra. */
	static SoutezDetailActivity openRestaurant(TabActivity tabs, int row) {
		Fragment soutez = tabs.getSupportFragmentManager().findFragmentByTag("soutez");
		ListView list = (ListView) soutez.getView().findViewById(R.id.list);
		// The contest list has one header, so more than one row means at least one venue.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 1);
		org.robolectric.Shadows.shadowOf(tabs).clearNextStartedActivities();
		clickRow(list, row);
		SoutezDetailActivity detail = next(tabs, SoutezDetailActivity.class);
		waitFor(() -> detail.list.getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void collectATicketThenRateTheRestaurantAndNotAgainToday() {
		TabActivity tabs = logIn();
		fix(50.064430, 14.395085);
		SoutezDetailActivity detail = openRestaurant(tabs, 1);
		assertEquals("U Zlatého tygra", ((TextView) detail.list.getAdapter().getView(0, null, detail.list).findViewById(R.id.nazev)).getText().toString());
		// Rendering row 1 is what sets adapter.sebratButton.
		detail.list.getAdapter().getView(1, null, detail.list);
		detail.adapter.sebratButton.performClick();
		waitFor(() -> org.robolectric.Shadows.shadowOf(detail).peekNextStartedActivity() != null);
		SoutezZiskActivity zisk = next(detail, SoutezZiskActivity.class);
		waitFor(() -> zisk.list.getVisibility() == View.VISIBLE);

		// Row 0 of the result screen offers a button labelled "ohodnotit" that opens the rating
		// form.
		Button hodnotit = (Button) zisk.list.getAdapter().getView(0, null, zisk.list).findViewById(R.id.hodnotitButton);
		assertEquals("ohodnotit", hodnotit.getText().toString());
		hodnotit.performClick();
		HodnoceniActivity hodnoceni = next(zisk, HodnoceniActivity.class);
		hodnoceni.findViewById(R.id.star4).performClick();
		((EditText) hodnoceni.findViewById(R.id.textKomentare)).setText("Skvělá polévka");
		hodnoceni.findViewById(R.id.odeslatButton).performClick();
		AlertDialog saved = waitForDialog();
		assertEquals("Uložení hodnocení proběhlo úspěšně.", message(saved));

		SoutezDetailActivity again = openRestaurant(tabs, 1);
		// On reopening, the new rating is row 6, headed by the account's email, then " | " and a
		// date.
		View newest = again.list.getAdapter().getView(6, null, again.list);
		assertTrue(((TextView) newest.findViewById(R.id.jmenoDatum)).getText().toString().startsWith("jan.novak@example.cz | "));
		assertEquals("Skvělá polévka", ((TextView) newest.findViewById(R.id.text)).getText().toString());
		// Row 4 is rendered so that this new detail's adapter sets sebratButton again.
		again.list.getAdapter().getView(4, null, again.list);
		again.adapter.sebratButton.performClick();
		// A second collection on the same day is refused with a dialog.
		assertEquals("Dnes jste již Ticketku získal(a). Další můžete získat zase zítra.", message(waitForDialog()));
	}

	@Test
	public void aSpecialTicketTypeIsLoaded() {
		TabActivity tabs = logIn();
		// A different position puts another venue in row 1, and its ticket data is named as a
		// Christmas ticket.
		fix(50.077153, 14.416569);
		SoutezDetailActivity detail = openRestaurant(tabs, 1);
		assertEquals("Kantýna", detail.data.get(detail.index).nazev);
		assertEquals("Vánoční Ticketka", detail.ticketkaData.get("nazev"));
	}
}
