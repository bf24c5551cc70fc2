/*
 * Exercises venue search from the title screen: paging the nearby list, choosing among several
 * geocoded places, and following a product to the venues that take it. It also covers the food
 * list with its rules and nomination form. Further checks cover refreshing right after an earlier
 * load failed and removing location listeners when lists close before any position arrives.
 * rowName renders a fresh row and reads its title.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.actionbarsherlock.view.Menu;

public class SearchTest extends TicketkaTestCase {

	static String rowName(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.nazev)).getText().toString();
	}

	@Test
	public void nearbyRestaurantsPageOnAndAPlaceSearchOffersAChoice() {
		RestauraceUnsignedActivity restaurace = fromTitle(R.id.vyhledavacRestauraci, RestauraceUnsignedActivity.class);
		ListView list = (ListView) restaurace.findViewById(R.id.list);
		fix(50.0925, 14.4510);
		// 23 rows are 2 headers, 20 venues and 1 load-more row, out of a total of 25.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 23);
		assertEquals(25, restaurace.celkem);

		// Row 22 is the load-more row, and it is clicked twice.
		clickRow(list, 22);
		clickRow(list, 22);
		// 27 rows are 2 headers and all 25 venues, with no load-more row left. stranka is still 1
		// after both clicks.
		waitFor(() -> list.getAdapter().getCount() == 27);
		assertEquals("Bistro Brno", rowName(list, 26));
		assertEquals(1, restaurace.stranka);

		// The search bar is created by the adapter's header row.
		EditText search = restaurace.adapter.searchBar;
		search.setText("praha");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AlertDialog choice = waitForDialog();
		// Three places match "praha", and touching outside the dialog does not dismiss it.
		assertEquals(3, choice.getListView().getAdapter().getCount());
		choice.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		assertTrue(choice.isShowing());
		shadowOf(choice).clickOnItem(1);
		waitFor(() -> restaurace.searchedLocation != null && restaurace.list.getVisibility() == android.view.View.VISIBLE);
		assertEquals("Smíchov", restaurace.searchedLocation.sublocality);
		// After picking the second place, row 2 is the nearest venue to it.
		assertEquals("Jídelna Anděl", rowName(restaurace.list, 2));
	}

	@Test
	public void aProductLeadsToTheVenuesTakingIt() {
		ProduktyUnsignedActivity produkty = fromTitle(R.id.vyhledavacProvozoven, ProduktyUnsignedActivity.class);
		ListView grid = (ListView) produkty.findViewById(R.id.list);
		// The product grid shows 7 rows, and the button in row 5 is looked up by view id 8.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 7);

		Button medica = (Button) grid.getAdapter().getView(5, null, grid).findViewById(8);
		assertEquals("Ticket Medica", medica.getText().toString());
		medica.performClick();
		ProvozovnyUnsignedActivity provozovny = next(produkty, ProvozovnyUnsignedActivity.class);
		ListView list = (ListView) provozovny.findViewById(R.id.list);
		fix(50.08, 14.43);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// 3 rows are 2 headers and a single venue.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Lékárna U Anděla", rowName(list, 2));
	}

	@Test
	public void foodListRulesAndANominationOverHttps() {
		FoodActivity food = fromTitle(R.id.vyhledavacFood, FoodActivity.class);
		ListView list = (ListView) food.findViewById(R.id.list);
		fix(50.08, 14.43);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		assertTrue(rowName(list, 2).endsWith(" (FOOD)"));
		// In food mode row 0 is the slogan, and clicking it opens the rules.
		clickRow(list, 0);
		next(food, FoodPravidlaActivity.class);

		FoodNominaceActivity nominace = Robolectric.buildActivity(FoodNominaceActivity.class,
				new android.content.Intent().putExtra("provozovnaName", "Kantýna").putExtra("provozovnaID", "3")).setup().get();
		((EditText) nominace.findViewById(R.id.jmenoField)).setText("Jan");
		((EditText) nominace.findViewById(R.id.prijmeniField)).setText("Novák");
		// With the email empty, sending stops at a prompt for the email.
		nominace.findViewById(R.id.sendButton).performClick();
		assertEquals("Vyplňte prosím Váš email.", message(waitForDialog()));

		((EditText) nominace.findViewById(R.id.emailField)).setText("jan.novak@example.cz");
		((android.widget.CheckBox) nominace.findViewById(R.id.pravidlaCheck)).setChecked(true);
		nominace.findViewById(R.id.sendButton).performClick();
		AlertDialog thanks = waitForDialog();
		assertEquals("Děkujeme za Vaši nominaci.", message(thanks));
		// Closing the thank-you dialog also finishes the nomination screen.
		press(thanks, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(nominace.isFinishing());

		// Resending after the server goes down shows the connection error instead.
		serverDown();
		nominace.findViewById(R.id.sendButton).performClick();
		assertEquals("Nominaci nelze odeslat. Zkontrolujte prosím internetové připojení a zkuste to znovu.", message(waitForDialog()));
	}

	@Test
	public void refreshAndMapWorkBeforeAnyListIsLoaded() {
		RestauraceUnsignedActivity restaurace = fromTitle(R.id.vyhledavacRestauraci, RestauraceUnsignedActivity.class);
		// Menu item FIRST + 1 (the map) is used before any venue has loaded.
		clickMenuItem(restaurace, Menu.FIRST + 1);
		ProvozovnyUnsignedActivity provozovny = Robolectric.buildActivity(ProvozovnyUnsignedActivity.class,
				new Intent().putExtra("index", "8").putExtra("soutez", "0").putExtra("nazevProduktu", "Ticket Medica")).setup().get();
		TabActivity tabs = logIn();
		tabs.getSupportActionBar().setSelectedNavigationItem(0);
		// Idling the main looper attaches the restaurant tab's fragment before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		serverDown();
		fix(50.08, 14.43);
		RestauraceFragment fragment = (RestauraceFragment) tabs.getSupportFragmentManager().findFragmentByTag("restaurace");
		// The server is already down when the position arrives, so all three loads fail and stop
		// reloading.
		waitFor(() -> !restaurace.reloading && !provozovny.reloading && !fragment.reloading);
		clickMenuItem(restaurace, Menu.FIRST);
		clickMenuItem(provozovny, 1);
		clickMenuItem(tabs, 1);
		// After the refresh menu items, all three screens report reloading again. The failure
		// message prints the three flags in order.
		assertTrue(restaurace.reloading + " " + provozovny.reloading + " " + fragment.reloading, restaurace.reloading && provozovny.reloading && fragment.reloading);
	}

	/**
	 * Each of the three list screens registers a location listener on creation and removes it once
	 * destroyed without a fix.
	 */
	@Test
	public void listsClosedBeforeAFixLeaveNoLocationListener() {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		title.findViewById(R.id.vyhledavacRestauraci).performClick();
		ActivityController<RestauraceUnsignedActivity> restaurace = nextController(title, RestauraceUnsignedActivity.class);
		title.findViewById(R.id.vyhledavacFood).performClick();
		ActivityController<FoodActivity> food = nextController(title, FoodActivity.class);
		ActivityController<ProvozovnyUnsignedActivity> provozovny = Robolectric.buildActivity(ProvozovnyUnsignedActivity.class,
				new Intent().putExtra("index", "8").putExtra("soutez", "0").putExtra("nazevProduktu", "Ticket Medica")).setup();
		assertTrue(locationListeners() > 0);
		restaurace.pause().stop().destroy();
		food.pause().stop().destroy();
		provozovny.pause().stop().destroy();
		assertEquals(0, locationListeners());
	}
}
