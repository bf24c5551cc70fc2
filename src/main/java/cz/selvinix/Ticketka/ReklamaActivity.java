/*
 * Fills its two text views from the nazev and text extras passed in by the caller. The button
 * finishes the screen with a result code the caller can tell apart from a Back press.
 */
package cz.selvinix.Ticketka;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/*
 * A banner: its title and text; the button leads to the contest tab.
 */
public class ReklamaActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reklama);
		getSupportActionBar().setTitle("     Ticketka");

		((TextView) findViewById(R.id.nazev)).setText(getIntent().getStringExtra("nazev"));
		((TextView) findViewById(R.id.text)).setText(getIntent().getStringExtra("text"));
		Button soutezButton = (Button) findViewById(R.id.nasoutezButton);
		soutezButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// RESULT_FIRST_USER (1) differs from RESULT_CANCELED (0), which a Back press
				// gives, so the caller knows the button was used.
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
	}
}
