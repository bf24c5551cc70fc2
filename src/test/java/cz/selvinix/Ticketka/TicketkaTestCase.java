package cz.selvinix.Ticketka;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.Backend;

/*
 * Does the host's part for every app test: a fresh /data/data/cz.selvinix.Ticketka/databases/,
 * the manifest's permissions granted as at install, and the backend stand-in running with its
 * data as in the file. AsyncTasks wait until the test waits for them, as a network answer comes
 * after the screen's first frame.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TicketkaTestCase {

	static final String DB_DIR = "/data/data/cz.selvinix.Ticketka/databases/";
	static Backend backend;
	static boolean serving;
	static final List<Runnable> network = new ArrayList<Runnable>();
	static final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void setUpHost() throws Exception {
		if (backend == null) backend = new Backend(Path.of("stubs/backend/backend.data"));
		if (!serving) {
			backend.start(80, 443, Path.of("target/backend.p12"), "changeit");
			serving = true;
		}
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			synchronized (network) {
				network.add(task);
			}
		});
		System.setProperty("backend.today", "2026-12-16");
		backend.reload();
		File dir = new File(DB_DIR);
		File[] old = dir.listFiles();
		if (old != null) for (File f : old) f.delete();
		dir.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	/** Idles the main looper until the condition holds, letting AsyncTasks finish on their threads. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			synchronized (network) {
				for (Runnable task : network) background.execute(task);
				network.clear();
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a dialog to show and returns it; the next call waits for another one. */
	static AlertDialog waitForDialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return dialog;
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Takes the backend stand-in off the network, as a server that can't be reached; the next test starts it again. */
	static void serverDown() {
		backend.stop();
		serving = false;
	}

	/** The activity that the given one started last, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		return nextController(from, expected).get();
	}

	/** The same, with the controller that takes it through the rest of its lifecycle. */
	static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** The location listeners that the app has registered and not removed. */
	static int locationListeners() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		return shadowOf(lm).getLocationUpdateListeners().size();
	}

	/** Gives the device a GPS fix, as the LocationManager would. */
	static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
	}

	/** Lays the list out and clicks its row. */
	static void clickRow(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps an action bar item, as the menu that the activity and its fragments make shows it. */
	static void clickMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		android.view.MenuItem item = menu.findItem(id);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item != null ? item : new RoboMenuItem(id));
	}

	/** Presses a dialog's button and lets its handler run. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a finished activity's result to the activity that started it. */
	static void returnTo(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the data file's user jan.novak in through the login screen; gives the tabs it opens. */
	static TabActivity logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.loginField)).setText("jan.novak@example.cz");
		((android.widget.EditText) login.findViewById(R.id.hesloField)).setText("heslo123");
		shadowOf(login).clearNextStartedActivities();
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login, TabActivity.class);
	}

	/** Starts the app at its launcher and taps the given entry; gives the screen it opens. */
	static <T extends Activity> T fromTitle(int entry, Class<T> expected) {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		title.findViewById(entry).performClick();
		return next(title, expected);
	}
}
