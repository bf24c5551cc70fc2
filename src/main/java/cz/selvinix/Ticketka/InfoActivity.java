/*
 * The continue button is shown only when the screen is started with the popup extra "1". Pressing
 * it creates an empty firstprihlaseni.txt in private storage, which TitleActivity checks to skip
 * this page next time, then starts LoginActivity for a result. Whatever result code the login
 * returns is set as this screen's own result before it finishes, so the caller sees the login's
 * outcome directly.
 */
package cz.selvinix.Ticketka;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

/*
 * About the contest. On a first visit (popup "1") its button marks the visit done
 * (firstprihlaseni.txt) and goes on to the login, whose result it passes up.
 */
public class InfoActivity extends SherlockActivity implements View.OnClickListener {

	Button pokracovatButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("     O soutěži");
		actionBar.show();

		pokracovatButton = (Button) findViewById(R.id.loginButton);
		pokracovatButton.setOnClickListener(this);
		// Any other popup value, or none at all, hides the button and leaves a read-only page.
		if (!"1".equals(getIntent().getStringExtra("popup"))) {
			pokracovatButton.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		try {
			// Opening and closing the stream is enough to create the empty marker file; only its
			// existence is checked later.
			openFileOutput("firstprihlaseni.txt", MODE_PRIVATE).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		startActivityForResult(new Intent(this, LoginActivity.class), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is passed on unchanged, e.g. RESULT_CANCELED when the user backs out of the
		// login.
		setResult(resultCode);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) finish();
		return true;
	}
}
