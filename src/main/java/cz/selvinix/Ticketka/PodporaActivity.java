/*
 * Puts a fixed Czech support text, with a contact e-mail, into the shared activity_text layout;
 * the action bar's up arrow closes the screen.
 */
package cz.selvinix.Ticketka;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/*
 * Technical support: whom to write to.
 */
public class PodporaActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("     Technická podpora");
		((TextView) findViewById(R.id.text)).setText("Máte-li s aplikací Ticketka potíže, napište nám, "
				+ "jaký telefon a verzi Androidu používáte a co se stalo. Rádi vám pomůžeme.\n\nE-mail: podpora@ticketka.example");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item finishes the screen, yet every item is reported as handled.
		if (item.getItemId() == android.R.id.home) finish();
		return true;
	}
}
