/*
 * Every button starts its screen for a result, with request code 0. The contest button goes to
 * LoginActivity when firstprihlaseni.txt exists in the app's files directory, and otherwise to
 * InfoActivity with popup "1", which creates that file. When a started screen returns result 2
 * this screen opens the restaurant search, and 3 opens the product search; any other result leaves
 * the title showing. Screens opened this way are also started for a result, so the same mapping
 * applies when they return.
 */
package cz.selvinix.Ticketka;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;

/*
 * The title screen: the contest login and the three searches. A user still logged in
 * (logging.txt) goes straight to the tabs.
 */
public class TitleActivity extends SherlockActivity implements View.OnClickListener {

	Button soutezButton;
	Button restauraceButton;
	Button provozovnyButton;
	Button foodButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_title);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle("     Ticketka");
		actionBar.show();

		soutezButton = (Button) findViewById(R.id.loginButton);
		restauraceButton = (Button) findViewById(R.id.vyhledavacRestauraci);
		provozovnyButton = (Button) findViewById(R.id.vyhledavacProvozoven);
		foodButton = (Button) findViewById(R.id.vyhledavacFood);
		soutezButton.setOnClickListener(this);
		restauraceButton.setOnClickListener(this);
		provozovnyButton.setOnClickListener(this);
		foodButton.setOnClickListener(this);

		// getFileStreamPath looks in the app's private files directory; only the file's existence
		// matters, not its content.
		if (getFileStreamPath("logging.txt").exists()) {
			// Started at once on top of this screen, so the title stays underneath the tabs and
			// reappears when they finish, with their result going through onActivityResult.
			startActivityForResult(new Intent(this, TabActivity.class), 0);
		}
	}

	public void onClick(View v) {
		if (v == soutezButton) {
			// getFilesDir is the directory openFileOutput writes to, so this finds the marker that
			// InfoActivity creates.
			File firstVstup = new File(getFilesDir() + "/firstprihlaseni.txt");
			if (firstVstup.exists()) {
				startActivityForResult(new Intent(this, LoginActivity.class), 0);
			} else {
				Intent intent = new Intent(this, InfoActivity.class);
				intent.putExtra("popup", "1");
				startActivityForResult(intent, 0);
			}
		} else if (v == restauraceButton) {
			startActivityForResult(new Intent(this, RestauraceUnsignedActivity.class), 0);
		} else if (v == provozovnyButton) {
			startActivityForResult(new Intent(this, ProduktyUnsignedActivity.class), 0);
		} else if (v == foodButton) {
			startActivityForResult(new Intent(this, FoodActivity.class), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the code matters here, not the data Intent, e.g. a screen that finishes with 3 puts
		// the user straight into the product search.
		if (resultCode == 2) {
			startActivityForResult(new Intent(this, RestauraceUnsignedActivity.class), 0);
		} else if (resultCode == 3) {
			startActivityForResult(new Intent(this, ProduktyUnsignedActivity.class), 0);
		}
	}
}
