/*
 * Shows one restaurant's rating screen. It receives a restaurant list, a selected index, a win
 * flag and a card number through Intent extras, and picks a header picture from the flag and
 * number. It then looks up the current user's id in a local SQLite table and fetches that user's
 * rating for the restaurant over HTTP in a background task. The list stays hidden behind a
 * progress bar until endAction either rebuilds the single-row adapter with the first parsed
 * entry's rating, or shows the connection dialog on a null or empty result. Back, the home button
 * and a result code of 1 from child screens all finish with result 1, so the caller can unwind in
 * turn.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import cz.selvinix.Ticketka.RestauraceParser.Entry;
import cz.selvinix.Ticketka.SoutezZiskHodnoceniParser.EntryZisk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

import org.xmlpull.v1.XmlPullParserException;

public class SoutezZiskActivity 
extends SherlockActivity
implements OnItemClickListener {

	/**
	 * Shared by reference with every adapter built here, so endAction refills this same list
	 * instead of replacing it.
	 */
	List<EntryZisk> mEntries = new ArrayList<EntryZisk>();
	/**
	 * Restaurant list copied from the "data" extra; index picks the one shown and sent in the
	 * query.
	 */
	List<Entry> data = new ArrayList<Entry>();
	HashMap<String, String> ticketkaData = new HashMap<String, String>();

	RelativeLayout content;
	SoutezZiskAdapter adapter;
	ListView list;
	ProgressBar load;
	Activity context;
	int index;
	/**
	 * Stays -1 until a download yields a rating; the adapter draws no filled stars for -1 or 0.
	 */
	int hodnoceni = -1;
	int vyhra = 0;
	int ticketkaNumber = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soutezzisk);

		/* ACTION BAR */
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();

		/* DATA Z PREDESLE ACTIVITY */
		getIntent().getExtras();
		// The caller must supply "data", "index", "vyhra", "ticketkaNumber" and "ticketkaData";
		// the three numbers arrive as strings and are parsed, so a missing or non-numeric one
		// throws before the screen appears.
		@SuppressWarnings("unchecked")
		ArrayList<Entry> intentData = (ArrayList<Entry>) getIntent().getSerializableExtra("data");        			    
		data.addAll(intentData);
		index = Integer.parseInt(getIntent().getStringExtra("index"));
		vyhra = Integer.parseInt(getIntent().getStringExtra("vyhra"));
		ticketkaNumber = Integer.parseInt(getIntent().getStringExtra("ticketkaNumber"));
		@SuppressWarnings("unchecked")
		HashMap<String, String> intentTicketkaData = (HashMap<String, String>) getIntent().getSerializableExtra("ticketkaData");      
		// The field is replaced by the extra's map rather than filled, so the initial empty map is
		// dropped.
		ticketkaData = intentTicketkaData;
		context = this;

		actionBar.setTitle("     Zisk Ticketky");

		/* VIEW + HEADER */
		content = (RelativeLayout) findViewById(R.id.content);
		list = (ListView) findViewById(R.id.list);
		// Content and list start invisible and become visible only in endAction after a non-empty
		// download.
		content.setVisibility(View.INVISIBLE);
		list.setOnItemClickListener(this);
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		list.setVisibility(View.INVISIBLE);

		/* DATA */
		adapter = new SoutezZiskAdapter(data, this, index, hodnoceni, ticketkaData, mEntries, ticketkaNumber);
		list.setAdapter(adapter);

		/* NACTENI HODNOCENI Z NETU */
		load = (ProgressBar) findViewById(R.id.progressBar1);
		load.setVisibility(View.VISIBLE);

		/*NACTENI OBRAZKU TICKETKY */
		ImageView ticketka = (ImageView) findViewById(R.id.ticketka);
		// ticketkaNumber 0 picks the silver pictures and 1 the gold ones; within each, vyhra 0
		// picks the "souteznezisk" variant and anything else "soutezzisk". Other numbers leave the
		// image view as the layout sets it.
		if (ticketkaNumber == 0) {
			ticketka.setVisibility(View.VISIBLE);
			if (vyhra == 0)
				ticketka.setImageResource(R.drawable.soutezneziskgrafikasilver);
			else
				ticketka.setImageResource(R.drawable.soutezziskgrafikasilver);
		} else if (ticketkaNumber == 1) {
			ticketka.setVisibility(View.VISIBLE);			
			if (vyhra == 0)
				ticketka.setImageResource(R.drawable.soutezneziskgrafikagold);
			else
				ticketka.setImageResource(R.drawable.soutezziskgrafikagold);
		}

		/* DATABASE PODLE LAST=1 */
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, 0);
		Cursor pomCursor = db.rawQuery("SELECT IDuzivatele FROM Coords WHERE last=1", null);		
		pomCursor.moveToFirst();

		/* HODNOCENI Z SITE */
		if (isOnline()) {
			Log.i("TICKETKA DEBUG", "http://rating.example/mobile_2014/vrat_hodnoceni.php?uzivatel=" 
					+ pomCursor.getString(0) + "&provozovna=" + data.get(index).id);
			new DownloadXmlTask().execute("http://rating.example/mobile_2014/vrat_hodnoceni.php?uzivatel=" 
					+ pomCursor.getString(0) + "&provozovna=" + data.get(index).id);
		}
		else {
			// Offline gets the same dialog and hidden views as a failed download, and no request
			// is made.
			new AlertDialog.Builder(context)
			.setTitle("Internetové připojení")
			.setMessage("Pro načtení vašeho hodnocení restaurace je nutné se připojit k internetu.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int sumthin) {
				}

			}).show();
			mEntries.clear();
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.INVISIBLE);
			content.setVisibility(View.INVISIBLE);
		}

		// Closed only after the URL string has been built, which is the cursor's last use.
		pomCursor.close();
		db.close();	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// A child screen that returns 1 makes this one return 1 and close as well, so a chain of
		// screens unwinds together.
		if (resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("TICKETKA DEBUG","PREPARE OPTIONS MENU");
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuItem item;

		// Item id 2 gets a custom action view. Taps on its button go to the button's own listener,
		// not to onOptionsItemSelected.
		item = menu.add(0, 2, 0, "Moje Ticketky");
		item.setIcon(R.drawable.ic_map);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// inflate action view
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.button_mojeticketky, null);
		SAutoBgButton button = (SAutoBgButton) view.findViewById(R.id.rowButton);
        Typeface font = Typeface.createFromAsset(getAssets(), "MyriadPro-BoldIt.otf");
        button.setTypeface(font);

		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Log.w("TICKETKA DEBUG","WOTKAFAAAAAK");
				Intent intent = new Intent(SoutezZiskActivity.this, MojeTicketkyActivity.class);
				// Request code 0; a result of 1 from that screen comes back through
				// onActivityResult and closes this screen too.
				startActivityForResult(intent, 0);
			}
		});      
		item.setActionView(view);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The up arrow ends the screen the same way as back, with result 1.
		case android.R.id.home:
			setResult(1);
			finish();
			break;
		default:
		}

		return true;
	}
	
	
	
	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Reports true when an active network is connected or connecting. This is only a hint; a
	 * download can still fail, and onPostExecute handles that.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Downloads and parses on a background thread, then updates the views in onPostExecute on the
	 * main thread.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<EntryZisk>> {

		@Override
		protected List<EntryZisk> doInBackground(String... urls) {
			// IO and parse errors are swallowed and leave null, which onPostExecute treats the
			// same as being offline.
			List<EntryZisk> hodnoceni = null;
			try {
				Log.i("TICKETKA DEBUG", "" + urls[0]);
				hodnoceni = loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}

			return hodnoceni;
		}

		@Override
		protected void onPostExecute(List<EntryZisk> result)  {
			Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
			if (isFinishing()) return;
			if (result == null) {
				new AlertDialog.Builder(context)
				.setTitle("Internetové připojení")
				.setMessage("Pro načtení vašeho hodnocení restaurace je nutné se připojit k internetu.")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int sumthin) {
					}

				}).show();
				mEntries.clear();
				load.setVisibility(View.INVISIBLE);
				list.setVisibility(View.INVISIBLE);
				content.setVisibility(View.INVISIBLE);
			}
			else {
				Log.i("TICKETKA DEBUG", "FINISH, POCET: " + result.size());
				endAction(result);
			}
		}
	}

	/**
	 * Copies the result into the shared mEntries. An empty list gets the connection dialog, just
	 * like a failure. Otherwise only the first entry's rating is used.
	 */
	private void endAction(List<EntryZisk> data) {
		mEntries.clear();
		mEntries.addAll(data);
		if (mEntries.size() == 0) {
			new AlertDialog.Builder(context)
			.setTitle("Internetové připojení")
			.setMessage("Pro načtení vašeho hodnocení restaurace je nutné se připojit k internetu.")
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int sumthin) {
				}

			}).show();

			mEntries.clear();
			content.setVisibility(View.INVISIBLE);
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
		else {
			
			hodnoceni = mEntries.get(0).hodnoceni;
		
			// The adapter keeps hodnoceni as a copied int, so a new adapter is needed for the
			// downloaded rating to appear.
			adapter = new SoutezZiskAdapter(this.data, this, index, hodnoceni, ticketkaData, mEntries, ticketkaNumber);
			list.setAdapter(adapter);
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);	
			content.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The stream is closed in finally whether parsing succeeds or throws; exceptions pass up to
	 * doInBackground.
	 */
	private List<EntryZisk> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		SoutezZiskHodnoceniParser xmlParser = new SoutezZiskHodnoceniParser();
		List<SoutezZiskHodnoceniParser.EntryZisk> entries = null;

		try {
			stream = downloadUrl(urlString);
			// Logs the stream object itself, not the downloaded text.
			Log.i("TICKETKA DEBUG", "NACTENY TEXT: " + stream);
			entries = xmlParser.parse(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

		return entries;
	}

	private InputStream downloadUrl(String urlString) throws IOException{
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// Allows 15 s to connect and 10 s per read; a timeout surfaces as an IOException and
		// becomes a null result.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		// Starts the query
		conn.connect();
		return conn.getInputStream();
	}

	/**
	 * Row taps do nothing; the rating button in the row has its own listener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onBackPressed() {
		// Back returns result 1, the same as the home button.
		setResult(1);
		finish();
	}

	
	private static final String DB_PATH = "/data/data/cz.selvinix.Ticketka/databases/";
	private static final String DATABASE_NAME = "Profily30.sqlite";
	
	private File  cacheDir;
	
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
