/*
 * Drives the launcher screen under Robolectric, checking which activity each entry starts and how
 * a choice made on the login screen travels back through info to title.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TitleTest extends TicketkaTestCase {

	@Test
	public void entriesLeadToTheSearchesAndTheLoginPassesItsButtonsOn() {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		title.findViewById(R.id.vyhledavacRestauraci).performClick();
		next(title, RestauraceUnsignedActivity.class);
		title.findViewById(R.id.vyhledavacProvozoven).performClick();
		next(title, ProduktyUnsignedActivity.class);
		title.findViewById(R.id.vyhledavacFood).performClick();
		next(title, FoodActivity.class);

		title.findViewById(R.id.loginButton).performClick();
		InfoActivity info = next(title, InfoActivity.class);
		info.findViewById(R.id.loginButton).performClick();
		LoginActivity login = next(info, LoginActivity.class);
		// The login screen's product search button, handed back by returnTo, makes info finish and
		// then makes title open that search.
		login.findViewById(R.id.vyhledavacProvozoven).performClick();
		returnTo(info, login);
		assertTrue(info.isFinishing());
		returnTo(title, info);
		next(title, ProduktyUnsignedActivity.class);
	}

	@Test
	public void infoShowsOnTheFirstVisitOnlyAndALoggedInUserGoesStraightToTheTabs() {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		title.findViewById(R.id.loginButton).performClick();
		InfoActivity info = next(title, InfoActivity.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.loginButton).getVisibility());
		info.findViewById(R.id.loginButton).performClick();
		// The first tap writes firstprihlaseni.txt, so the next title tap skips info and starts
		// login directly.
		assertTrue(info.getFileStreamPath("firstprihlaseni.txt").exists());
		title.findViewById(R.id.loginButton).performClick();
		LoginActivity login = next(title, LoginActivity.class);

		// Menu item 2 reopens info from login, this time with its login button gone.
		clickMenuItem(login, 2);
		InfoActivity about = next(login, InfoActivity.class);
		assertEquals(View.GONE, about.findViewById(R.id.loginButton).getVisibility());

		// Once logIn has signed the user in, a freshly built title screen goes straight to the
		// tabs.
		logIn();
		TitleActivity again = Robolectric.buildActivity(TitleActivity.class).setup().get();
		next(again, TabActivity.class);
	}
}
