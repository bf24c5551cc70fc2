/*
 * Checks the logged-in tab screen and its five tabs, starting on the contest tab. After a position
 * arrives, a banner screen and one notification appear. Back press or the last settings row logs
 * out. Other tests cover the settings rows, the news list and article, news loading with the
 * server down, and location listener cleanup. listOf idles the main looper so a newly selected
 * tab's fragment has a view to search.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TabsTest extends TicketkaTestCase {

	static ListView listOf(TabActivity tabs, String tag) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Fragment fragment = tabs.getSupportFragmentManager().findFragmentByTag(tag);
		return (ListView) fragment.getView().findViewById(R.id.list);
	}

	@Test
	public void tabsOpenOnTheContestThenBannerNotificationAndLogOut() {
		TabActivity tabs = logIn();
		assertEquals(5, tabs.getSupportActionBar().getTabCount());
		// The tabs open with index 2 (the contest tab) selected.
		assertEquals(2, tabs.getSupportActionBar().getSelectedNavigationIndex());

		fix(50.08, 14.43);
		waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		ReklamaActivity banner = next(tabs, ReklamaActivity.class);
		assertEquals("Týden Ticketky GOLD", ((TextView) banner.findViewById(R.id.nazev)).getText().toString());
		NotificationManager nm = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted after the position fix.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Ticketka čeká", shadowOf(notification).getContentTitle().toString());

		banner.findViewById(R.id.nasoutezButton).performClick();
		// The banner's contest button returns RESULT_FIRST_USER to the tabs.
		assertEquals(TabActivity.RESULT_FIRST_USER, shadowOf(banner).getResultCode());

		tabs.onBackPressed();
		AlertDialog logout = waitForDialog();
		assertEquals("Opravdu si přejete se odhlásit?", message(logout));
		press(logout, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(tabs.isFinishing());
		// Confirming logout finishes the tabs and deletes the logging.txt marker that login
		// created.
		assertFalse(tabs.getFileStreamPath("logging.txt").exists());
	}

	@Test
	public void settingsRowsLeadToStatisticsRecommendSupportAndLogOut() {
		TabActivity tabs = logIn();
		tabs.getSupportActionBar().setSelectedNavigationItem(4);
		ListView list = listOf(tabs, "nastaveni");
		assertEquals(4, list.getAdapter().getCount());

		clickRow(list, 0);
		MojeTicketkyActivity moje = next(tabs, MojeTicketkyActivity.class);
		TextView gold = (TextView) moje.findViewById(R.id.goldXLabel);
		waitFor(() -> gold.getText().length() > 0);
		// The statistics screen names the month and counts 1 gold and 2 classic tickets.
		assertEquals("Moje Ticketky za PROSINEC", ((TextView) moje.findViewById(R.id.goldLabel)).getText().toString());
		assertEquals("1×", gold.getText().toString());
		assertEquals("2×", ((TextView) moje.findViewById(R.id.classicXLabel)).getText().toString());

		clickRow(list, 1);
		Intent chooser = shadowOf(tabs).getNextStartedActivity();
		// The recommend row starts a chooser that wraps an ACTION_SEND intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());

		clickRow(list, 2);
		next(tabs, PodporaActivity.class);

		clickRow(list, 3);
		press(waitForDialog(), AlertDialog.BUTTON_NEUTRAL);
		// Confirming logout from settings sets result code 1, the value of RESULT_FIRST_USER,
		// which the banner also returns.
		assertEquals(1, shadowOf(tabs).getResultCode());
	}

	@Test
	public void closingTheTabsBeforeAFixLeavesNoLocationListener() {
		ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
		assertTrue(locationListeners() > 0);
		tabs.pause().stop().destroy();
		assertEquals(0, locationListeners());
	}

	@Test
	public void newsStopLoadingWhenTheServerCannotBeReached() {
		TabActivity tabs = logIn();
		serverDown();
		tabs.getSupportActionBar().setSelectedNavigationItem(3);
		ListView list = listOf(tabs, "novinky");
		// With the server down the news list still becomes visible, but with 0 rows instead of
		// staying in a loading state.
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void newsListOpensAnArticle() {
		TabActivity tabs = logIn();
		tabs.getSupportActionBar().setSelectedNavigationItem(3);
		ListView list = listOf(tabs, "novinky");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.label1);
		assertEquals("Nové restaurace v Karlíně", title.getText().toString());

		clickRow(list, 0);
		NewsDetailActivity detail = next(tabs, NewsDetailActivity.class);
		// The article page is loaded as data: it starts with a style block and shows the title as
		// an h2 heading.
		String page = shadowOf((android.webkit.WebView) detail.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.startsWith("<style"));
		assertTrue(page.contains("<h2>Nové restaurace v Karlíně</h2>"));
	}
}
