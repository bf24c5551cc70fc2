/*
 * Shows the detail screen of one venue picked from a list passed in the launching Intent, followed
 * by the ratings downloaded for it. onCreate reads the extras and builds a ProvozovnyDetailAdapter
 * over the venue list and the shared mEntries list. It hides the list behind a progress bar and
 * starts DownloadXmlTask when a network is present. The task fetches XML over HTTP on a background
 * thread through loadXmlFromNetwork and downloadUrl, then on the UI thread either shows an error
 * dialog or hands the parsed ratings to endAction, which refills mEntries and reveals the list.
 * Row clicks come in through onItemClick, and results from screens started by the adapter's
 * buttons come back through onActivityResult.
 */
package cz.selvinix.Ticketka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ProvozovnyDetailActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	
	ListView list;
	ProvozovnyDetailAdapter adapter;
	ProgressBar load;
	Activity context;
	/**
	 * Ratings shown below the fixed rows; the same list object is handed to every adapter, so
	 * clearing or refilling it here changes what the adapter shows.
	 */
	List<ProvozovnaDetailParser.EntryHodnoceni> mEntries = new ArrayList<ProvozovnaDetailParser.EntryHodnoceni>();
	/**
	 * Copy of the venue list from the Intent; index selects the venue shown, and both the adapter
	 * and the click handlers read data.get(index).
	 */
	List<RestauraceParser.Entry> data = new ArrayList<RestauraceParser.Entry>();
	/**
	 * Flags read from string extras: isRestaurant 1 picks restaurant wording and icons, food 1
	 * makes the adapter append (FOOD) to the name and hide the nomination button, and soutez 1
	 * makes the adapter's back button return result 1.
	 */
	int index, isRestaurant, soutez, food;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restauraceunsigned);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();

		getIntent().getExtras();
		// The "data" extra must be present, because addAll throws NullPointerException on a null
		// collection.
		ArrayList<RestauraceParser.Entry> data2 = (ArrayList<RestauraceParser.Entry>)getIntent().getSerializableExtra("data");
		data.addAll(data2);
		// Numeric values arrive as strings, so a missing index, soutez or isRestaurant extra makes
		// parseInt throw; only food is optional and falls back to 0.
		index = Integer.parseInt(getIntent().getStringExtra("index"));
		soutez = Integer.parseInt(getIntent().getStringExtra("soutez"));
		isRestaurant = Integer.parseInt(getIntent().getStringExtra("isRestaurant"));
		Log.e("!!!!!!!", "isRestaurant "+isRestaurant);
		if (getIntent().hasExtra("food")) {
			food = Integer.parseInt(getIntent().getStringExtra("food"));
		} else food = 0;
		
		if (isRestaurant == 1) ab.setTitle("     Restaurace");
		else ab.setTitle("     Provozovna");
		context = this;
		
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		// The list stays hidden while the progress bar shows, until the download finishes or
		// fails.
		list.setVisibility(View.INVISIBLE);
		
        adapter = new ProvozovnyDetailAdapter(data, mEntries, this, index, isRestaurant, soutez, food);
		list.setAdapter(adapter);
		
		load = (ProgressBar) findViewById(R.id.progressBar1);
		load.setVisibility(View.VISIBLE);
		if (isOnline()) {
			Log.i("TICKETKA DEBUG", "DATA COUNT: "+data.size()+"INDEX: "+index);
			Log.i("TICKETKA DEBUG", "http://service.example/mobile_new/vrat_hodnoceni_provozovny_seznam.php?provozovna="+data.get(index).id);
			
	    	// The request carries the selected venue's id as the provozovna parameter; its result
	    	// arrives in DownloadXmlTask.onPostExecute.
	    	new DownloadXmlTask().execute("http://service.example/mobile_2014/vrat_hodnoceni_provozovny_seznam.php?provozovna="+data.get(index).id);
			
		} else {
			String message = "";
			if (isRestaurant == 1) message = "Pro načtení detailu restaurace je nutné se připojit k internetu.";
			else message = "Pro načtení detailu provozovny je nutné se připojit k internetu.";
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
		    adb.setTitle("Internetové připojení");
		    adb.setMessage(message);
		    adb.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int sumthin) {}
		    });
		    adb.show();
		    // Offline path: the adapter is rebuilt over an empty rating list, so only the seven
		    // fixed detail rows appear.
		    mEntries.clear();
	        adapter = new ProvozovnyDetailAdapter(data, mEntries, this, index, isRestaurant, soutez, food);
			list.setAdapter(adapter);
			load.setVisibility(View.INVISIBLE);
			list.setVisibility(View.VISIBLE);
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 2 and 3 come from screens started by the adapter's buttons with request
		// code 0. They are passed on to this screen's caller and this screen closes too; other
		// codes leave it open.
		if (resultCode == 2 || resultCode == 3) {
			setResult(resultCode);
			finish();
		}
	}
	
	
	@Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		Log.d("TICKETKA DEBUG", "PREPARE OPTIONS MENU");
		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	// The home (up) arrow closes the screen, and every item is reported as handled by
    	// returning true.
    	super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break;
		}
		return true;
	}
	
	@Override
    public void onResume(){
        super.onResume();
    }
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting counts as online, so the download can still fail;
	    // that case ends in the null branch of onPostExecute.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	/**
	 * Runs on the UI thread after a successful parse. mEntries is refilled in place rather than
	 * replaced, so the list reference the adapter holds stays valid. Item 0, the venue's average, is
	 * left out. The new adapter then reports 7 plus the number of ratings, e.g. 3 ratings give 10
	 * rows.
	 */
	private void endAction(List<ProvozovnaDetailParser.EntryHodnoceni> data) {
		mEntries.clear();
		if (data.size() > 0) data.remove(0);
		mEntries.addAll(data);
		adapter = new ProvozovnyDetailAdapter(this.data, mEntries, this, index, isRestaurant, soutez, food);
		list.setAdapter(adapter);
		load.setVisibility(View.INVISIBLE);
		list.setVisibility(View.VISIBLE);
	}
	
    /**
     * doInBackground returns null on any IO or XML parse failure, and onPostExecute treats that
     * the same as having no connection.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<ProvozovnaDetailParser.EntryHodnoceni>> {
	    @Override
	    protected List<ProvozovnaDetailParser.EntryHodnoceni> doInBackground(String... urls) {
	        try {
	        	Log.i("TICKETKA DEBUG", ""+urls[0]);
	            return loadXmlFromNetwork(urls[0]);
	        } catch (IOException e) {
	            return null;
	        } catch (XmlPullParserException e) {
	        }
			return null;
	    }
	    protected void onPostExecute(List<ProvozovnaDetailParser.EntryHodnoceni> result) {  
	    	Log.i("TICKETKA DEBUG", "ON POST EXECUTE");
	    	if (isFinishing()) return;
	    	if (result == null) {
	    		String message = "";
	    		if (isRestaurant == 1) message = "Pro načtení detailu restaurace je nutné se připojit k internetu.";
				else message = "Pro načtení detailu provozovny je nutné se připojit k internetu.";
	    		AlertDialog.Builder adb = new AlertDialog.Builder(context);
			    adb.setTitle("Internetové připojení");
			    adb.setMessage(message);
			    adb.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int sumthin) {}
			    });
			    adb.show();	
			    mEntries.clear();
		        // The existing adapter holds mEntries by reference, so notifying it after the
		        // clear is enough to drop any rating rows.
		        adapter.notifyDataSetChanged();
		        load.setVisibility(View.INVISIBLE);
		        list.setVisibility(View.VISIBLE);
	    	} 
	    	else {
	    		Log.i("TICKETKA DEBUG", "FINISH, POCET: "+result.size());
	    		endAction(result);
	    	}
	    }
    }
    
    /**
     * The stream is closed in finally whether parsing succeeds or throws, and exceptions propagate
     * to doInBackground; a null list from the parser would also be handled as a failure.
     */
    private List<ProvozovnaDetailParser.EntryHodnoceni> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        ProvozovnaDetailParser GarageXmlParser = new ProvozovnaDetailParser();
        List<ProvozovnaDetailParser.EntryHodnoceni> entries = null;
        
        try {
            stream = downloadUrl(urlString);
            Log.i("TICKETKA DEBUG", "NACTENY TEXT: "+stream);
            entries = GarageXmlParser.parse(stream);      
        } finally {            
            if (stream != null) {
                stream.close();
            }
        }
        return entries;
    }
    
    private InputStream downloadUrl(String urlString) throws IOException {
    	URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Allows 15 s to connect and 10 s per read; when either expires an IOException is thrown,
        // so the task returns null.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        // The caller owns the returned stream and must close it; an HTTP error status makes
        // getInputStream throw an IOException.
        return conn.getInputStream();
    }
	
	@Override
	public void onItemClick(AdapterView<?> list, View item, int position, long id) {
		// Positions match the adapter's fixed rows. Position 4 is the nomination row: it opens
		// FoodNominaceActivity only for a restaurant whose food flag is 0, the same condition the
		// row's own button uses. Position 5 is the rules row, and rating rows (7 and up) do
		// nothing.
		if (position == 4) {
			if (food == 0 && isRestaurant == 1) {
				Intent myIntent = new Intent(ProvozovnyDetailActivity.this, FoodNominaceActivity.class);
				myIntent.putExtra("provozovnaName", data.get(index).nazev);
				myIntent.putExtra("provozovnaID", data.get(index).id+"");
				ProvozovnyDetailActivity.this.startActivity(myIntent);
			}
		}
		else if (position == 5) {
			Intent myIntent = new Intent(ProvozovnyDetailActivity.this, FoodPravidlaActivity.class);
			ProvozovnyDetailActivity.this.startActivity(myIntent);
		}
	}

	public void onNothingSelected(AdapterView<?> list) {
		
	}
}
