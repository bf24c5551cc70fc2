/*
 * Covers registration, consent and login through the real activities and dialogs. The first test
 * goes from the title screen through the email confirmation and the conditions screen to the tabs.
 * It then checks the stored profile row and the logging.txt marker. The others check that an
 * unreachable server blocks the consent step, and they test field checks, a wrong password and
 * offline login against the last stored email.
 */
package cz.selvinix.Ticketka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends TicketkaTestCase {

	@Test
	public void newUserRegistersAcceptsConditionsAndGetsTabs() {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		title.findViewById(R.id.loginButton).performClick();
		InfoActivity info = next(title, InfoActivity.class);
		info.findViewById(R.id.loginButton).performClick();
		LoginActivity login = next(info, LoginActivity.class);

		((EditText) login.findViewById(R.id.loginField)).setText("nova@example.cz");
		((EditText) login.findViewById(R.id.hesloField)).setText("tajne1");
		login.findViewById(R.id.loginButton).performClick();
		// The confirmation repeats the typed email, and its neutral button accepts it.
		AlertDialog confirm = waitForDialog();
		assertEquals("Je vámi zadaný email: nova@example.cz správný?", message(confirm));
		press(confirm, AlertDialog.BUTTON_NEUTRAL);

		// The conditions screen is started only after the login request finishes, hence the wait.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		PodminkyActivity podminky = next(login, PodminkyActivity.class);
		// Menu item 3 accepts the conditions, and the following dialog confirms; the screen then
		// finishes.
		clickMenuItem(podminky, 3);
		press(waitForDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(podminky.isFinishing());
		// Returning the conditions result to the login screen produces the thank-you dialog and
		// then the tabs.
		returnTo(login, podminky);
		AlertDialog thanks = waitForDialog();
		assertEquals("Děkujeme za registraci a přejeme hodně štěstí v soutěži!", message(thanks));
		press(thanks, AlertDialog.BUTTON_NEUTRAL);
		next(login, TabActivity.class);

		// The profile database Profily30.sqlite holds one row in its Coords table: the email,
		// consent 1 and last 1.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_DIR + "Profily30.sqlite", null, SQLiteDatabase.OPEN_READONLY);
		Cursor row = db.rawQuery("SELECT email, odsouhlasenePodminky, last FROM Coords", null);
		assertTrue(row.moveToFirst());
		assertEquals("nova@example.cz 1 1", row.getString(0) + " " + row.getInt(1) + " " + row.getInt(2));
		row.close();
		db.close();
		// A successful login leaves logging.txt in the app's files; the logout test in TabsTest
		// expects it gone.
		assertTrue(login.getFileStreamPath("logging.txt").exists());
	}

	@Test
	public void consentThatCannotReachTheServerIsNotTakenAsGiven() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginField)).setText("nova@example.cz");
		((EditText) login.findViewById(R.id.hesloField)).setText("tajne1");
		login.findViewById(R.id.loginButton).performClick();
		press(waitForDialog(), AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		PodminkyActivity podminky = next(login, PodminkyActivity.class);
		clickMenuItem(podminky, 3);
		press(waitForDialog(), AlertDialog.BUTTON_NEUTRAL);

		// The server is taken down only after consent was given locally, so the failure happens
		// while the consent is reported back.
		serverDown();
		returnTo(login, podminky);
		assertEquals("Došlo k chybě při přihlášení. Zkontrolujte internetové připojení a opakujte přihlášení.", message(waitForDialog()));
		// No tabs are started, so the consent does not count.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void checksFieldsAndPasswordThenLogsInOnlineAndOffline() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginButton).performClick();
		AlertDialog empty = waitForDialog();
		assertEquals("Pro přihlášení je nutné vyplnit email a heslo.", message(empty));

		((EditText) login.findViewById(R.id.loginField)).setText("jan.novak@example.cz");
		((EditText) login.findViewById(R.id.hesloField)).setText("spatne");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("Zadali jste nesprávné přihlašovací údaje. Zkontrolujte je prosím a opakujte přihlášení.", message(waitForDialog()));
		// logIn logs in online and stores this account, which the offline login below depends on.
		logIn();

		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(LoginActivity.CONNECTIVITY_SERVICE);
		// With no active network, a newly built login screen works offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The email field starts filled with the last stored account.
		assertEquals("jan.novak@example.cz", ((EditText) offline.findViewById(R.id.loginField)).getText().toString());
		((EditText) offline.findViewById(R.id.hesloField)).setText("heslo123");
		offline.findViewById(R.id.loginButton).performClick();
		next(offline, TabActivity.class);

		((EditText) offline.findViewById(R.id.loginField)).setText("nikdo@example.cz");
		offline.findViewById(R.id.loginButton).performClick();
		assertTrue(message(waitForDialog()).startsWith("Pro přihlášení je nutné se připojit k internetu."));
	}
}
