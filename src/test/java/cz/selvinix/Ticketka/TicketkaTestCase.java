package cz.selvinix.Ticketka;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Backend;

/*
 * Does the host's part for every app test: a fresh /data/data/cz.selvinix.Ticketka/databases/,
 * the manifest's permissions granted as at install, and the backend stand-in running with its
 * data as in the file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TicketkaTestCase {

	static final String DB_DIR = "/data/data/cz.selvinix.Ticketka/databases/";
	static Backend backend;

	@Before
	public void setUpHost() throws Exception {
		if (backend == null) {
			backend = new Backend(Path.of("stubs/backend/backend.data"));
			backend.start(80, 443, Path.of("target/backend.p12"), "changeit");
		}
		backend.reload();
		File dir = new File(DB_DIR);
		File[] old = dir.listFiles();
		if (old != null) for (File f : old) f.delete();
		dir.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}
}
