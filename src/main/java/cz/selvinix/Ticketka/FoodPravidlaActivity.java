/*
 * Shows a fixed Czech rules text in the shared activity_text layout; the action bar's up arrow
 * finishes the screen and returns to whichever screen started it.
 */
package cz.selvinix.Ticketka;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/*
 * The rules of the FOOD nomination.
 */
public class FoodPravidlaActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The leading spaces push the title text away from the left edge, where the home icon is
		// hidden.
		actionBar.setTitle("     Pravidla FOOD");
		((TextView) findViewById(R.id.text)).setText("Nominovat můžete restauraci, ve které platíte stravenkami Ticket Restaurant. "
				+ "Vyplňte své jméno, příjmení a e-mail, odpovězte na otázky o restauraci a nominaci odešlete. "
				+ "Každý může jednu restauraci nominovat jednou. Nominované restaurace posoudí odborná porota "
				+ "a ty nejlepší získají ocenění FOOD.");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled, but only the home (up) item does anything.
		if (item.getItemId() == android.R.id.home) finish();
		return true;
	}
}
